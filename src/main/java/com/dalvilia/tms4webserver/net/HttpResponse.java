package com.dalvilia.tms4webserver.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

public class HttpResponse {

	private static int stateI = 2; 
	private static int stateJ = 3;
	private static int stateF = 1;

	private static int shiftAmount = 152;
	private static short[] shortTable;
	
	private static char[] cipherTable = {};
	
	private static char[] alphabet = {};
	
	private static int stateMode = stateJ;
	
	private static byte[] byteTable = {};

	private static boolean useTableFlag = true;
	private static boolean reverseFlag = true;
	private static char terminator = 4;
	private static int offsetBase = 216;


	private static int seedOffset = 94;
	private static int baseIndex = 1488676101;
	private static int resultBase = -1283687033;

	private static int shiftState = 0;

	private static int divide(int i, int j) {
		return (i / j);
	}

	private static long keyLongA = -8534020582490004945L;
	private static long keyLongB = -7929708704586341262L; 
	private static long keyLongW = -791475013200558339L;
	private static long mulKey = 6735190849682012834L;

	private static char xorKeyY = '\uB772', xorKeyX = '\u4438', xorKeyU = '\u5550', xorKeyV = '\uB7FD';
	private static final char keyCharB = '\u7FCE', keyCharC = '\u9E37';
	private static char saltChar = '\u0000';
	private static final char maskChar = '\uFFFF';

	private static char[] substitutionTable = {};
	private static char[] dataTable = {};


	private static final int blockRounds = 16;

	private String session;
	private int rangeStart;
	private int statusCode = 410;
	private String tag = decodeText(new char[]{}).intern();
	private String protocol = decodeLiteral(new char[]{}, new char[]{}, new char[]{}, (char) 10009, -430835558).intern();

	private boolean debug = false;

	public boolean hasSession() {
		return (session != null);
	}

	public String getSession() {
		return session;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getRangeStart() {
		return rangeStart;
	}

	private static void unmixRounds(char[] values, char part0, char part1, char part2, char part3) {
		char checksum = 0xE370;
		for (int i = 0; i < blockRounds; i++) {
			values[1] -= ((values[0] + checksum) ^ ((values[0] << 4) + part2) ^ ((values[0] >>> 5) + part3));
			values[0] -= ((values[1] + checksum) ^ ((values[1] << 4) + part0) ^ ((values[1] >>> 5) + part1));
			checksum -= 0x9E37;
		}
	}

	private static void mixChars(char[] leftChars, char[] rightChars, int loopIndex) {
		char leftValue = (char) ((rightChars[(loopIndex + 2) % 4] + leftChars[(loopIndex) % 4] * 0x7FCE) % 0xFFFF);
		rightChars[(loopIndex + 3) % 4] = (char) ((rightChars[(loopIndex + 2) % 4] + leftChars[(loopIndex + 3) % 4] * 0x7FCE) / 0xFFFF);
		leftChars[(loopIndex + 3) % 4] = leftValue;
	}

	private static char[] longToChars(long value) {
		char[] parts = new char[4];
		for (int i = 0; i < 4; i++){
			parts[i] = (char) (value >> (i * 16));
		}
		return parts;
	}

	private static char[] interleave(char[] key, long selector, char[] data) {
		int k = 0, d = 0;
		char[] combined = new char[data.length + 4];
		for (int i = 0; i < combined.length; i++) {
			if ((((selector >>> i) & 1) == 1 && k < 4) || d >= data.length) {
				combined[i] = key[k];
				k++;
			} else {
				combined[i] = data[d];
				d++;
			}
		}
		return combined;
	}

	private static int previousIndex(int index, int modulus) {
		return ((index + modulus) - 1) % modulus;
	}

	private static int linearIndex(int i, int j, int m) {
		return (i * m) + j;
	}

	private static String decodeText(char[] chars) {
		char[] mixed = permuteKey(keyLongA, chars);

		char[] keyChars = Arrays.copyOfRange(mixed, 0, 4);
		char[] decoded = Arrays.copyOfRange(mixed, 4, mixed.length);
		for (int c = 0; c < decoded.length; c++) {
			decoded[c] ^= keyChars[c % 4] ^ (char) (c * keyLongA);
		}
		return new String(decoded);
	}

	private static String decodeSequence(int startIndex, int interBase, int count, short secondKey, byte thirdKey) {
		StringBuilder result = new StringBuilder();
		int total = count + seedOffset;
		// a total of -1 means the length is stored in the table itself
		boolean lengthFromTable = total == -1;
		if (lengthFromTable) {
			if (byteTable != null) {
				total = (byte) (byteTable[baseIndex + startIndex] + seedOffset);
			} else {
				total = (short) (shortTable[baseIndex + startIndex] + seedOffset);
			}
		}
		if (total <= 0) {
			return result.toString();
		}

		int index = startIndex + total - 2 + baseIndex + (lengthFromTable ? 1 : 0);
		char current = (char) (resultBase + interBase);
		result.append(current);
		for (int i = 1; i < total; i++) {
			if (byteTable != null) {
				current = (char) (((byte) (byteTable[index] + secondKey) ^ thirdKey) + current);
			} else {
				current = (char) (((short) (shortTable[index] + secondKey) ^ thirdKey) + current);
			}
			result.append(current);
			index--;
		}
		return result.toString();
	}

	private static String decodeWithOffsets(boolean reverseOutput, int[] params, byte[] flagArray) {
		int srcOffset = params[0], len = params[1], deltaParam = params[2], rotateAmount = params[3];
		char[] buffer = new char[len];
		System.arraycopy(cipherTable, srcOffset, buffer, 0, len);
		if (flagArray != null) {
			char[] temp = new char[len];
			char previous = 0;
			for (int i = 0; i < len; i++) {
				if (flagArray[i] == 1) {
					temp[i] = (char) ((buffer[i] << 1) + 1 - previous);
				} else {
					temp[i] = (char) ((buffer[i] << 1) - previous);
				}
				previous = temp[i];
			}
			buffer = temp;
		}
		if (rotateAmount > 0) {
			char[] leftPart = Arrays.copyOfRange(buffer, 0, rotateAmount);
			char[] rightPart = Arrays.copyOfRange(buffer, rotateAmount, len);
			System.arraycopy(rightPart, 0, buffer, 0, len - rotateAmount);
			System.arraycopy(leftPart, 0, buffer, len - rotateAmount, rotateAmount);
		}
		if (reverseOutput) {
			char[] reversed = new char[len];
			for (int i = 0; i < len; i++) {
				reversed[i] = buffer[len - i - 1];
			}
			buffer = reversed;
		}
		if (deltaParam > 0) {
			for (int i = 0; i < len; i++) {
				buffer[i] -= deltaParam;
			}
		}
		return new String(buffer);
	}

	private static String decodePairs(char[] input) {
		char[] temp = new char[input.length];
		char[] sub = new char[2];
		for (int c = 0; c < input.length; c += 2) {
			sub[0] = input[c];
			sub[1] = input[c + 1];
			unmixRounds(sub, xorKeyY, xorKeyU, xorKeyV, xorKeyX);
			temp[c] = sub[0];
			temp[c + 1] = sub[1];
		}
		char count = temp[0];
		return new String(Arrays.copyOfRange(temp, 1, count + 1));
	}

	private static boolean isPrime(int n) {
		int num = Math.abs(n);
		if (num < 2) return false;
		if (num < 4) return true;
		for (int i = 2; i < Math.sqrt(num) + 1; i++) {
			if (num % i == 0) {
				return false;
			}
		}
		return true;
	}

	private static boolean isByteDeltaString(String text) {
		boolean result = true;
		for (int i = 1; i < text.length(); i++) {
			int diff = (int) text.charAt(i) - (int) text.charAt(i - 1);
			if (diff != (byte) diff) {
				result = false;
				break;
			}
		}
		return result;
	}

	private static int nextIndex(int index, int modulus) {
		return (index + 1) % modulus;
	}

	private static int modulo(int dividend, int divisor) {
		return dividend % divisor;
	}

	private static String decodeShift(int shift, int splitPoint, boolean reverseOutput, char[] input, int len) {
		char[] temp = new char[len];
		for (int i = 0; i < len; i++) {
			temp[i] = (char) (input[i] + shift);
			temp[i] -= shiftAmount;
		}
		if (splitPoint > 0) {
			char[] left = Arrays.copyOfRange(temp, 0, splitPoint);
			char[] right = Arrays.copyOfRange(temp, splitPoint, len);
			System.arraycopy(right, 0, temp, 0, len - splitPoint);
			System.arraycopy(left, 0, temp, len - splitPoint, splitPoint);
		}
		if (reverseOutput) {
			char[] reversed = new char[len];
			for (int i = 0; i < len; i++) {
				reversed[i] = temp[len - i - 1];
			}
			temp = reversed;
		}
		return new String(temp);
	}

	private static String decodeXorTail(char[] encoded) {
		char first = encoded[0];
		char[] output = new char[encoded.length - 1];
		for (int i = 1; i < encoded.length; i++) {
			output[i - 1] = (char) (encoded[i] ^ (i * first) ^ keyLongW);
		}
		return new String(output);
	}

	private static void cipherBlock(char[] values, char key0, char key1, char key2, char key3) {
		char checksum = 0;
		for (int i = 0; i < blockRounds; i++) {
			checksum += 0x9E37;
			values[0] += ((values[1] + checksum) ^ ((values[1] << 4) + key0) ^ ((values[1] >>> 5) + key1));
			values[1] += ((values[0] + checksum) ^ ((values[0] << 4) + key2) ^ ((values[0] >>> 5) + key3));
		}
	}

	private static char[] longToKeyChars(long key) {
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			chars[i] = (char) (key >> (i * 16));
		}
		return chars;
	}

	private static char[] permuteKey(long key, char[] data) {
		char[] output = new char[data.length];
		int keyIndex = 0, dataIndex = 4;
		for (int i = 0; i < data.length; i++) {
			if ((((key >>> i) & 1) == 1 && keyIndex < 4) || dataIndex >= output.length) {
				output[keyIndex] = data[i];
				keyIndex++;
			} else {
				output[dataIndex] = data[i];
				dataIndex++;
			}
		}
		return output;
	}

	private static String decodeXor(int offset, char start, int length) {
		char[] temp = new char[length];

		for (int i = 0; i < length; i++) {
			temp[i] = (char) (dataTable[offset + i] ^ (i * mulKey) ^ start);
		}
		return new String(temp);
	}

	private static String decodeMixed(char[] input, int[] params, int salt, byte[] flags) {
		char[] table = substitutionTable;
		int shiftBase = offsetBase;
		if (reverseFlag) {
			int len = flags.length;
			char[] result = new char[len];
			for (int i = 0; i < len; i++) {
				result[i] = (char) ((table[(int) (flags[((len - 1) - i)] + salt)]) - shiftBase);
			}
			return new String(result);
		} else if (useTableFlag) {
			int len = input.length;
			char[] result = new char[len];
			for (int i = 0; i < len; i++) {
				result[i] = (char) (table[(int) (input[(len - 1) - i]) - salt] - shiftBase);
			}
			return new String(result);
		} else {
			int len = params.length;
			char[] result = new char[len];
			for (int i = 0; i < len; i++) {
				result[i] = (char) (table[params[(len - 1) - i] - salt] - shiftBase);
			}
			return new String(result);
		}
	}

	public HttpResponse(BufferedReader in) throws IOException {

		String request = in.readLine();
		if (debug) Log.e(tag, decodePairs(new char[]{}).intern() + request);
		if (request == null || request.length() < 3) {
			Log.e(tag, decodePairs(new char[]{}).intern());
			return;
		}
		StringTokenizer st = new StringTokenizer(request);

		String line;
		while ((line = in.readLine()) != null && line.length() > 3) {
			if (debug) Log.e(tag, decodePairs(new char[]{}).intern() + line);
			if (line.toLowerCase().startsWith(decodeXorTail(new char[]{}).intern())) {
				String number = line.replaceAll(decodeWithOffsets(false, new int[]{}, new byte[]{}).intern(), "").trim();
				int end = number.indexOf(decodeMixed(null, null, 127, new byte[]{}).intern());
				if (end > 0) {
					try {
						int start = Integer.parseInt(number.substring(0, end));
						rangeStart = start >= 0 ? start : 0;
					} catch (NumberFormatException e) {
						rangeStart = 0;
					}
				}
				if (debug) Log.e(tag, decodeXor(0, '\0', 20).intern() + rangeStart);
			}
		}

		if (rangeStart == 0)
			statusCode = 200;
		else
			statusCode = 206;

		if (!st.hasMoreTokens()) {
			statusCode = 400;
			return;
		}
		String method = st.nextToken();
		if (!(method.equals(decodeWithOffsets(true, new int[]{}, new byte[]{}).intern())
				|| method.equals(decodeXorTail(new char[]{}).intern()))) {
			if (debug) Log.e(tag, decodeWithSubtract(new char[]{}, 19, (byte) 3).intern());
			statusCode = 400;
			return;
		}

		if (!st.hasMoreTokens()) {
			statusCode = 400;
			return;
		}
		session = st.nextToken();
		if (session.length() >= 11 && session.startsWith(decodeWithOffsets(false, new int[]{}, new byte[]{}).intern()))
			session = session.substring(11);
		else if (session.length() >= 12)
			session = session.substring(12);

		if (debug) Log.e(tag, decodeShift(246, 2, true, new char[]{}, 28).intern() + session);
	}

	private static String decodeLiteral(char[] buffer, char[] keyA, char[] keyB, char masked, int xorBits) {
		keyB[0] ^= masked;
		keyA[2] += (char) (xorBits);
		for (int c = 0; c < buffer.length; ) {
			mixChars(keyB, keyA, c);
			buffer[c] ^= (char) (keyB[(c + 3) % 4] ^ (keyLongB ^ shiftState) ^ saltChar);
			c++;
		}
		return new String(buffer);
	}

	// Decodes character pairs against a square table whose side length is terminator
	private static String decodeWithSubtract(char[] titleChars, int offset, byte addend) {
		char[] table = alphabet;
		char size = terminator;
		char[] decrypted = new char[offset];
		if (offset % 2 != 0) {
			offset--;
			decrypted[offset] = (char) (titleChars[offset] - addend);
		}
		if (offset > 1) {
			for (int i = 0; i < offset; i += 2) {
				char first = titleChars[i];
				char second = titleChars[i + 1];
				if (first == second) {
					decrypted[i] = (char) (first - addend);
					decrypted[i + 1] = (char) (second - addend);
				} else {
					int row1 = divide(first, size);
					int col1 = modulo(first, size);
					int row2 = divide(second, size);
					int col2 = modulo(second, size);
					if (col1 == col2) {
						int prevRow1 = previousIndex(row1, size);
						int prevRow2 = previousIndex(row2, size);
						decrypted[i] = table[linearIndex(prevRow1, col1, size)];
						decrypted[i + 1] = table[linearIndex(prevRow2, col2, size)];
					} else if (row1 == row2) {
						int prevCol1 = previousIndex(col1, size);
						int prevCol2 = previousIndex(col2, size);
						decrypted[i] = table[linearIndex(row1, prevCol1, size)];
						decrypted[i + 1] = table[linearIndex(row2, prevCol2, size)];
					} else {
						decrypted[i] = table[linearIndex(row1, col2, size)];
						decrypted[i + 1] = table[linearIndex(row2, col1, size)];
					}
				}
			}
		}
		return new String(decrypted);
	}

	public String formatResponse(int status, long totalSize, String mime, String server) {
		final String date = new Date(System.currentTimeMillis()).toString();
		String data;
		switch (statusCode) {
			case 200:
				if (stateMode != stateI && stateMode != stateJ) {
					data = decodeLiteral(new char[]{}, new char[]{}, new char[]{}, '\0', 1717817071).intern() +
							protocol +
							decodeSequence(-1488676093, 1283687046, -95, (short) -5, (byte) -103).intern() +
							totalSize +
							decodeMixed(null, null, 127, new byte[]{}).intern() +
							0 +
							decodeXorTail(new char[]{}).intern() +
							mime +
							decodeMixed(null, null, 127, new byte[]{}).intern() +
							server +
							decodeMixed(null, null, 127, new byte[]{}).intern() +
							totalSize +
							decodeSequence(-1488676101, 1283687046, -95, (short) -47, (byte) 20).intern() +
							date +
							decodePairs(new char[]{}).intern();
				} else {
					data = decodeLiteral(new char[]{}, new char[]{}, new char[]{}, '\0', 1717817071).intern() +
							protocol +
							decodeLiteral(new char[]{}, new char[]{}, new char[]{}, '\0', 1504001782).intern() +
							totalSize +
							decodeMixed(null, null, 127, new byte[]{}).intern() +
							0 +
							decodeXorTail(new char[]{}).intern() +
							mime +
							decodeMixed(null, null, 127, new byte[]{}).intern() +
							server +
							decodeMixed(null, null, 127, new byte[]{}).intern() +
							totalSize +
							decodeSequence(-1488676101, 1283687046, -95, (short) -47, (byte) 20).intern() +
							date +
							decodePairs(new char[]{}).intern();
				}
				break;
			case 404:
				data = decodePairs(new char[]{}).intern();
				break;
			case 206:
				data = decodeXorTail(new char[]{}).intern() +
						protocol +
						decodeLiteral(new char[]{}, new char[]{}, new char[]{}, '\0', 1504001782).intern() +
						totalSize +
						decodeMixed(null, null, 127, new byte[]{}).intern() +
						0 +
						decodeXorTail(new char[]{}).intern() +
						mime +
						decodeShift(237, 2, false, new char[]{}, 23).intern() +
						rangeStart +
						decodeMixed(null, null, 127, new byte[]{}).intern() +
						(totalSize - 1) +
						decodePairs(new char[]{}).intern() +
						totalSize +
						decodeMixed(null, null, 127, new byte[]{}).intern() +
						(totalSize - rangeStart) +
						decodeSequence(-1488676101, 1283687046, -95, (short) -47, (byte) 20).intern() +
						date +
						decodePairs(new char[]{}).intern();
				break;
			case 400:
				data = decodePairs(new char[]{}).intern();
				break;
			default:
				throw new IllegalArgumentException(decodeXorTail(new char[]{}).intern());
		}
		if (debug) Log.e(tag, data);
		return data;
	}

}
