/*
 * Streams a remote resource back to a local client on a worker thread. run rebuilds the URL from
 * requestURL with only its last path segment URL-encoded, and opens either an HTTPS connection
 * through SecureHttpClient or a plain HttpURLConnection. It then writes responseHeader followed by
 * the body to the output stream inherited from StreamWriterThread. For URLs ending in a given
 * suffix, each body chunk is passed to the encryption call in place, with a running position that
 * starts at requestId. setRequest must be called before the thread starts, because run reads both
 * fields it sets; the static helpers rebuild log and protocol strings from the static tables and
 * keys.
 */
package com.dalvilia.tms4webserver.net;

import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;
import com.selvarel.cipher.CipherTables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class RemoteFetcher extends StreamWriterThread {
	private final static char padChar1 = 0xFFFF, padChar2 = 0x7FCE, padChar3 = 0x9E37;
	/**
	 * Round count shared by teaEncryptBlock and teaDecryptBlock; both must use the same value for
	 * decryption to undo encryption.
	 */
	private final static int ROUNDS = 16;

	private static short[] shortTable;
	/**
	 * The bits of this key choose which chars permuteChars moves into the key block in
	 * xorDecodeWithKey, and it is also multiplied by each index in that method's XOR.
	 */
	private static long xorKeyLong = -4901041993478283180L;
	private static long xorKeyLong3 = 873391598228874559L;
	private static char[] cipherChars = new char[]{};
	private static char[] substringChars = new char[]{};
	/**
	 * Added to the length argument in readEncodedString; a sum of -1 means the length is read from
	 * the table instead.
	 */
	private static int lengthBias = 83;
	private static int tableOffset = 1078801830;
	private static int charBase = -1607611022;
	private static byte[] byteTable = new byte[]{};
	private static char teaKey3 = '\u6229';
	private static char teaKey1 = '\u9d4a';
	private static char teaKey2 = '\u41dc';
	private static char teaKey0 = '\ued18';
	/**
	 * Checked only when decodeFromBytes is false, so decodeFromBytes takes priority in
	 * decodeBytesString.
	 */
	private static boolean decodeFromChars = true;
	private static char[] teaPlaceHolder2 = new char[]{};
	private static boolean decodeFromBytes = true;
	private static int bytesCharBias = 197;
	private static int textCharBias = 184;
	private static int[] decodeIntBuffer = new int[]{};
	private static int mixXorInt = 0;
	private static char mixXorChar = '\uce26';
	private static long zeroLong = 0L;
	private static long xorKeyLong2 = -4645961668823228343L;

	private String TAG;
	private long contentLength;
	private long requestId;
	private String requestURL;
	
	private boolean DEBUG = false;

	/**
	 * The arguments go straight to StreamWriterThread; only TAG is computed here, once per
	 * instance.
	 */
	public RemoteFetcher(int handle, int offset, String responseHeader, OutputStream output) {
		super(handle, offset, responseHeader, output);
		TAG = xorDecodeWithKey(new char[] {}).intern();
	}

	/**
	 * The first char is the key. Every following char at index i is XORed with key*i and with the
	 * low 16 bits of xorKeyLong2, so the result is one char shorter than the input.
	 */
	private static String decodeXorString(char[] parms) {
		char key = parms[0];
		char[] resultArray = new char[parms.length - 1];
		for(int i = 1 ; i<parms.length ; i++) {
			resultArray[i-1] = (char) (parms[i] ^ (key*(i)) ^ xorKeyLong2);
		}
		return new String(resultArray);
	}
	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * requestId is also sent in a request header and is the starting position passed to the
	 * encryption call.
	 */
	public void setRequest(long pointer, String uri) {
		requestId = pointer;
		requestURL = uri;
	}

	@Override
	public void run() {
		if (DEBUG)
			Log.e(TAG, xorDecodeChars(0, '\ud101', 32).intern() + bufferSize);

		//バッファを生成
		byte[] buffer = new byte[bufferSize];
		// getBytes uses the platform default charset, so the header's byte length, not its char
		// count, decides how much room the first chunk leaves.
		byte[] header = responseHeader.getBytes();
		// Sized so that the header plus the first read fit in buffer: with bufferSize 8192 and a
		// 200-byte header, the first read takes at most 7992 bytes. A header longer than
		// bufferSize makes this size negative and throws.
		byte[] imageBuffer = new byte[bufferSize - header.length];

		Log.e(TAG, xorDecodeWithKey(new char[]{}).intern() + requestURL);
		InputStream in = null;
		String encodedURL = "";
		URL reqUrl = null;
		try {
			encodedURL = requestURL;
			// only the last path segment is URL-encoded
			String lastSegment = encodedURL.substring(encodedURL.lastIndexOf(decodeSubstring(true, new int[]{}, new byte[]{}).intern()) + 1, encodedURL.length());
			encodedURL = encodedURL.substring(0, encodedURL.lastIndexOf(decodeSubstring(true, new int[]{}, new byte[]{}).intern()) + 1) + URLEncoder.encode(
					lastSegment, xorDecodeChars(32, '\0', 5).intern())
					.replace(readEncodedString(-1078801830, 1607611065, -84, (short)0, (byte)20).intern(), xorDecodeChars(37, '\0', 3).intern())
					.replace(decodeSubstring(true, new int[]{}, new byte[]{}).intern(), teaDecodeString(new char[]{}).intern()).replace(teaDecodeString(new char[]{}).intern(), xorDecodeWithKey(new char[]{}).intern());
			// If building the URL fails, reqUrl stays null, no connection is opened, and the reply
			// is closed empty further down.
			reqUrl = new URL(encodedURL);
		} catch (MalformedURLException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String error = errors.toString();
			Log.e(TAG, error);
		} catch (UnsupportedEncodingException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String error = errors.toString();
			Log.e(TAG, error);
		}

		try {
			// The scheme prefix decides which client is used; any other URL falls through to the
			// plain HttpURLConnection branch.
			if(reqUrl != null && encodedURL.startsWith(xorDecodeWithKey(new char[]{}).intern())){
				SecureHttpClient client = new SecureHttpClient();
				// open a connection to the site
				HttpsURLConnection connection = client.openConnection(encodedURL, 1000, 1000);
				connection.setRequestProperty(decodeSubstring(false, new int[]{}, new byte[]{}).intern(), decodeBytesString(null, null, 127, new byte[]{}).intern() + Long.toString(requestId)+ xorDecodeWithKey(new char[]{}).intern());
				connection.setRequestMethod(xorDecodeWithKey(new char[]{}).intern());
				connection.connect();
				in = connection.getInputStream();
			}else if (reqUrl != null){
				HttpURLConnection connection = (HttpURLConnection)reqUrl.openConnection();
				connection.setRequestProperty(decodeSubstring(false, new int[]{}, new byte[]{}).intern(), decodeBytesString(null, null, 127, new byte[]{}).intern() + Long.toString(requestId)+ xorDecodeWithKey(new char[]{}).intern());
				connection.setRequestMethod(xorDecodeWithKey(new char[]{}).intern());
				connection.connect();
				in = connection.getInputStream();
			}
		} catch (IOException e1) {
			StringWriter errors = new StringWriter();
			e1.printStackTrace(new PrintWriter(errors));
			String error = errors.toString();
			Log.e(TAG, error);
		}

		if (DEBUG)
			Log.e(TAG, xorDecodeChars(40, '\0', 19).intern() + Long.toString(requestId));
		int len = 0;
		// in is still null after a malformed URL, an encoding failure, or an IOException while
		// connecting.
		if (in == null) {
			// the request failed: the reply is closed with nothing in it
			try { output.close(); } catch (IOException e) { e.printStackTrace(); }
			return;
		}
		//バッファにコンテントヘッダを書き込み、続けて画像データを書き込みリクエストを満たす
		try {
			// read returns -1 at end of stream; clamping to 0 keeps the later arraycopy and write
			// valid. One read may fill less than imageBuffer, and the rest arrives in the loop
			// below.
			len = Math.max(in.read(imageBuffer), 0); // an empty body sends the header alone
			if(DEBUG)Log.e(TAG, rotateString(277, 11, false, new char[]{}, 63).intern() + len);
			if(DEBUG)Log.e(TAG, decodeIntString(new int[]{}, 69).intern() + buffer.length + xorDecodeWithKey(new char[]{}).intern() + header.length + xorDecodeChars(59, '\0', 3).intern() + imageBuffer.length);
		} catch (IOException e1) {
			StringWriter errors = new StringWriter();
			e1.printStackTrace(new PrintWriter(errors));
			String error = errors.toString();
			Log.e(TAG, error);
		}
		// count is the stream position of the next body byte handed to the encryption call; each
		// chunk gets the position of its first byte, and count then moves on by len.
		long count = requestId;

		// Encryption is applied to imageBuffer before it is copied behind the header, so the
		// header bytes are never altered.
		if(requestURL.endsWith(decodeSubstring(true, new int[]{}, new byte[]{}).intern())){
			TMS4Encrypt.TMS4EEncryptContext(imageBuffer,len,count, handle);
		}
		count += len;
		
		if (DEBUG)
			Log.e(TAG, decodeIntString(new int[]{}, 24).intern() + Integer.toString(handle) + decodeText2(new char[]{
					}, new char[]{
					}, new char[]{
					}, '\0', 5820502).intern() + count
					+ readEncodedString(-1078801829, 1607611054, -84, (short)0, (byte)-94).intern() + len + decodeBytesString(null, null, 127, new byte[]{}).intern() + header.length);
		if (DEBUG)
		{
			Log.e(TAG, decodeXorString(new char[]{}).intern() + responseHeader);
		}

		// The header goes at the start and the first body bytes follow it, so a single write sends
		// both.
		System.arraycopy(header, 0, buffer, 0, header.length);
		System.arraycopy(imageBuffer, 0, buffer, header.length, len);
		try {
			output.write(buffer, 0, header.length + len);
			//1回分をフラッシュ
			output.flush();
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, decodeText2(new char[]{}, new char[]{}, new char[]{}, '\u81ba', -276569945).intern());
			e.printStackTrace();
		}
		// The loop runs until an interrupt, a read error, end of stream or a write error.
		// Thread.interrupted also clears the interrupt flag.
		while (!Thread.interrupted()) {
			try {
				// After the first chunk, reads use the whole buffer because the header no longer
				// needs room.
				len = in.read(buffer, 0, buffer.length);
			} catch (IOException e) {
				if (DEBUG)
					Log.e(TAG, decodeText2(new char[]{}, new char[]{}, new char[]{}, '\u81ba', -276569945).intern());
				e.printStackTrace();
				break;
			}
			// A read into a non-empty buffer returns 0 bytes only when blocking is not possible;
			// -1 or 0 both end the loop here.
			if (len > 0) {
				if(requestURL.endsWith(decodeSubstring(true, new int[]{}, new byte[]{}).intern())){
					TMS4Encrypt.TMS4EEncryptContext(buffer,len,count, handle);
				}
				count += len;
				try {
					output.write(buffer, 0, len);
					output.flush();
				} catch (IOException e) { 
					if (DEBUG)
						Log.e(TAG, decodeXorString(new char[]{}).intern());
					e.printStackTrace();
					break;
				}
			} else {
				if (DEBUG)
					Log.e(TAG, decodeSubstring(true, new int[]{}, new byte[]{}).intern() + Integer.toString(len));
				break;
			}
		}

		try
		{
			if(DEBUG)Log.e(TAG, xorDecodeChars(62, '\0', 35).intern());
			// Closing output marks the end of the reply for the client; this runs on every path
			// after a stream was opened.
			output.close();
		}
		catch (IOException e) { 
			if (DEBUG)
				Log.e(TAG, readEncodedString(-1078801816, 1607611104, -84, (short)0, (byte)-75).intern());
			e.printStackTrace();
		}

	}
	/**
	 * TEA-style rounds on a two-char block. char arithmetic wraps at 16 bits, and sum grows by
	 * DELTA each round.
	 */
	private static void teaEncryptBlock(char[] block, char key0, char key1, char key2, char key3)
	{
		char sum = 0, DELTA = 0x9E37; 
		for (int i = 0; i < ROUNDS; i++) { /* basic cycle start */ 
			sum += DELTA; 
			// xor, add to double-bitblock, shift left etc
			block[0] += ((block[1] << 4) + key0) ^ (block[1] + sum) ^ ((block[1] >>> 5) + key1);
			block[1] += ((block[0] << 4) + key2) ^ (block[0] + sum) ^ ((block[0] >>> 5) + key3);
		} /* end cycle */
	}
	private static void teaDecryptBlock(char[] block, char key0, char key1, char key2, char key3)
	{
		// 0xE370 equals 16 × 0x9E37 mod 0x10000, which is the sum after all encryption rounds, so
		// running the rounds backward undoes teaEncryptBlock.
		char sum = (char)0xE370, DELTA = 0x9E37; 
		for (int i = 0; i < ROUNDS; i++) { /* basic cycle start */ 
			// xor, minus from double-bitblock, shift right etc
			block[1] -= ((block[0] << 4) + key2) ^ (block[0] + sum) ^ ((block[0] >>> 5) + key3);
			block[0] -= ((block[1] << 4) + key0) ^ (block[1] + sum) ^ ((block[1] >>> 5) + key1);
			sum -= DELTA; 
		} /* end cycle */
	}
	// the first decrypted char holds the length of the string
	private static String teaDecodeString(char[] parm)
	{
		char[] resultArray = new char[parm.length];
		char[] block = new char[2];
		int i;
		// Reads the input in pairs, so the input length must be even.
		for(i = 0 ; i<parm.length ;)
		{
			block[0] = parm[i];
			block[1] = parm[i+1];

			teaDecryptBlock(block, teaKey0, teaKey1, teaKey2, teaKey3);
			resultArray[i] = block[0];
			resultArray[i+1] = block[1];

			i += 2;
		}
		// resultArray[0] holds the length n, and chars 1 to n are returned.
		return new String(Arrays.copyOfRange(resultArray, 1, resultArray[0]+1));
	}
	/**
	 * Produces inputBytes.length + 4 chars. Where bit i of dataValue is set and key chars remain,
	 * position i takes the next key char; otherwise it takes the next data char, and leftover key
	 * chars fill the end. With dataValue 0b1111, the four key chars take positions 0 to 3 and the
	 * data follows; permuteChars with the same bits undoes this placement.
	 */
	private static char[] interleaveChars(char[] keyStream, long dataValue, char[] inputBytes) {
		char[] combinedResult = new char[inputBytes.length + 4];
		int indexKeys = 0;
		int indexData = 0;
		for (int i = 0; i < combinedResult.length; i++) {
			long bit = dataValue >>> i & 1;
			if ((bit == 1) && indexKeys < 4) {
				combinedResult[i] = keyStream[indexKeys];
				indexKeys++;
			} else if (indexData < inputBytes.length) {
				combinedResult[i] = inputBytes[indexData];
				indexData++;
			} else {
				combinedResult[i] = keyStream[indexKeys];
				indexKeys++;
			}
		}
		return combinedResult;
	}

	// moves the chars selected by the bits of shiftLevel to the first four places
	private static char[] permuteChars(long shiftLevel, char[] data) {
		char[] resultB = new char[data.length];
		int indexUnCanny = 0;
		int indexCanny = 4;
		for (int i = 0; i < data.length; i++) {
			long bit = shiftLevel >>> i & 1;
			if ((bit == 1) && indexUnCanny < 4) {
				resultB[indexUnCanny] = data[i];
				indexUnCanny++;
			} else if (indexCanny < resultB.length) {
				resultB[indexCanny] = data[i];
				indexCanny++;
			} else {
				resultB[indexUnCanny] = data[i];
				indexUnCanny++;
			}
		}
		return resultB;
	}
	/**
	 * Splits the long into four 16-bit chars, lowest first: 0x0004000300020001L gives {1, 2, 3,
	 * 4}.
	 */
	private static char[] splitLongToChars(long key) {
		char[] valArray = new char[4];
		for(int i = 0 ; i<4 ; i++) {
			valArray[i] = (char) (key>>(i << 4));
		}
		return valArray;
	}

	/**
	 * Trial division up to sqrt + 1. For example, 25 fails when i reaches 5.
	 * Math.abs(Integer.MIN_VALUE) stays negative, so that value is reported as not prime.
	 */
	private static boolean isPrime(int number)
	{
		boolean isPrime=true;
		number = Math.abs(number);
		int i = 2;
		if(number < 2)
		{
			isPrime=false;
		}
		else if (number < 4){
			isPrime= true;
		}
		else{

			while(i < Math.sqrt(number) + 1.0)
			{
				if(number % i == 0) 
				{
					return false;
				}
				i++;
			}
		}
		return isPrime;
	}

	/**
	 * For positive val, returns the smallest even number not below val/2: 8 gives 4, 6 gives 4, 5
	 * gives 4, 7 gives 4.
	 */
	private static int halfCeil(int val)
	{
		return val % 2 == 0 ?
				((val%4)==0)?val/2:val/2+1 :
					(((val/2+1)%2)==0)?val/2+1:val/2+2;
	}

	/**
	 * The first char is charBase + firstChar. Each following char adds one table entry (plus
	 * delta, XORed with mask) to the previous char, reading the table backward; byteTable is used
	 * when it is non-null, and shortTable otherwise.
	 */
	private static String readEncodedString(int offset, int firstChar, int length, short delta, byte mask)
	{
		StringBuilder sb = new StringBuilder();
		int count = length + lengthBias;

		// a length of -1 means that the real length is stored in the table
		boolean lengthFromTable = count == -1;
		if(lengthFromTable)
		{
			if(byteTable != null)
			{
				count = (byte)(byteTable[tableOffset + offset] + lengthBias);
			}
			else
			{
				count = (short)(shortTable[tableOffset + offset] + lengthBias);
			}
		}

		if(count > 0)
		{
			// The last of count - 1 entries. When the length came from the table, the extra +1
			// skips the length entry at tableOffset + offset.
			int index = tableOffset + (offset + count - 2) + (lengthFromTable ? 1 : 0);
			char ch = (char)(charBase + firstChar);
			sb.append(ch);

			for(int i = 1 ; i<count ; i++)
			{
				if(byteTable != null)
					ch += (byte)(byteTable[index] + delta) ^ mask;
				else
					ch += (short)(shortTable[index] + delta) ^ mask;
				index--;
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Each source value, taken from last to first, indexes teaPlaceHolder2, and bytesCharBias is
	 * subtracted. The byte branch adds delta to the index, while the two other branches subtract
	 * it.
	 */
	private static String decodeBytesString(char[] chars, int[] arrays, int delta, byte[] extraVal) {
		char[] decoderBuffer = teaPlaceHolder2;
		int bias = bytesCharBias;
		char[] decodedChars;
		if(decodeFromBytes)
		{
			int length = extraVal.length;
			decodedChars = new char[length];
			for (int offset = 0; offset < length; offset++) {
				decodedChars[offset] = (char)(decoderBuffer[extraVal[length - 1 - offset] + delta] - bias);
			}
		}
		else if(decodeFromChars)
		{
			int length = chars.length;
			decodedChars = new char[length];
			for (int offset = 0; offset < length; offset++) {
				decodedChars[offset] = (char)(decoderBuffer[chars[length - 1 - offset] - delta] - bias);
			}
		}
		else
		{
			int length = arrays.length;
			decodedChars = new char[length];
			for (int offset = 0; offset < length; offset++) {
				decodedChars[offset] = (char)(decoderBuffer[arrays[length - 1 - offset] - delta] - bias);
			}
		}
		return new String(decodedChars);
	}
	/**
	 * True when every difference between neighbouring chars fits a signed byte (-128 to 127); "az"
	 * differs by 25 and passes, and strings of length 0 or 1 pass.
	 */
	private static boolean binCheck(String val)
	{
		boolean result = true;
		//True as default

		for(int i = 1 ; i<val.length() ; i++)
		{
			int diff = val.charAt(i) - val.charAt(i-1);
			//The diff is converted to byte and compared
			if(diff != (byte)diff)
			{
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Each pair of ints is split into four chars and decrypted through teaCipher, and the output
	 * is cut to len chars. highBits must have an even length.
	 */
	private static String decodeIntString(int[] highBits, int len) {
		char[] shiftBuffer = new char[4];
		char[] directKey = new char[highBits.length << 1];
		// A clone, so the static key array is not touched even while teaCipher reverses it.
		int[] currentKey = decodeIntBuffer.clone();
		for (int keyOffset = 0; keyOffset < highBits.length;) {
			shiftBuffer[0] = (char)(highBits[keyOffset]>>>16);
			shiftBuffer[1] = (char)(highBits[keyOffset]);
			shiftBuffer[2] = (char)((highBits[keyOffset+1])>>>16);
			shiftBuffer[3] = (char)(highBits[keyOffset+1]);

			teaCipher(shiftBuffer, currentKey, false);
			directKey[keyOffset << 1] = shiftBuffer[0];
			directKey[(keyOffset << 1) + 1] = shiftBuffer[1];
			directKey[(keyOffset << 1) + 2] = shiftBuffer[2];
			directKey[(keyOffset << 1) + 3] = shiftBuffer[3];
			keyOffset += 2; 
		}
		return new String(Arrays.copyOfRange(directKey, 0, len));
	}

	/**
	 * temp and the new dataArr slot are both computed from the old value of block[(round+3)%4]
	 * before that slot is overwritten.
	 */
	private static void mixBlock(char[] block, char[] dataArr, int round)
	{
		char temp = (char) ((block[round % 4] * 32718 + dataArr[(round + 2) % 4]) % 65535);
		dataArr[(round + 3) % 4] = (char)((block[(round + 3) % 4] * 32718 + (dataArr[(round + 2) % 4])) / 65535);
		block[(round + 3) % 4] = temp;
	}

	/**
	 * Changes all three arrays in place. Each text char is XORed with the block slot that mixBlock
	 * wrote in that round.
	 */
	private static String decodeText2(char[] text, char[] state, char[] block, char seed, int increment)
	{
		block[0] ^= seed;
		state[2] += (char)increment;
		for(int i = 0 ; i < text.length ; i++)
		{
			mixBlock(block, state, i);
			text[i] = (char)(text[i] ^ block[(i+3)%4] ^ zeroLong ^ mixXorInt ^ mixXorChar);
		}
		return new String(text);
	}

	// shifts, rotates and optionally reverses the chars
	private static String rotateString(int offset, int index, boolean shiftValueArray,char[] charArray, int leng) 
	{
		char[] shifted = new char[leng];
		for(int i = 0 ; i < leng ; i++)
		{
			// Each char is moved by offset, then by textCharBias, wrapping at 16 bits.
			shifted[i] = (char)(charArray[i] + offset);
			shifted[i] -= textCharBias;
		}
		// Rotates left by index: "abcde" with index 2 becomes "cdeab".
		if(index > 0)
		{
			char[] head = Arrays.copyOfRange(shifted, 0, index);
			char[] tail = Arrays.copyOfRange(shifted, index, leng);
			int tailLength = leng - index;
			System.arraycopy(tail, 0, shifted, 0, tailLength);
			System.arraycopy(head, 0, shifted, tailLength, index);
		}
		char[] result;
		if(shiftValueArray)
		{
			result = new char[leng];
			for(int i = 0 ; i < leng ; i++)
			{
				result[i] = shifted[leng - i - 1];
			}
		}
		else
		{
			result = shifted;
		}
		return new String(result);
	}
	/**
	 * Gives the same result as splitLongToChars.
	 */
	private static char[] splitLongToCharsCopy(long key) {
		char[] valArray = new char[4];
		for(int i = 0 ; i<4 ; i++) {
			valArray[i] = (char) (key>>(i << 4));
		}
		return valArray;
	}

	/**
	 * Takes caseSize chars from cipherChars starting at decoderLabel, and XORs each with the low
	 * 16 bits of i × xorKeyLong3 and with decoderType.
	 */
	private static String xorDecodeChars(int decoderLabel, char decoderType, int caseSize) {
		char[] charBuffer = new char[caseSize];
		for(int i = 0 ; i < charBuffer.length ; i++) {
			charBuffer[i] = (char) (cipherChars[decoderLabel + i] ^ i * xorKeyLong3 ^ decoderType);
		}
		return new String(charBuffer);
	}

	/**
	 * params holds offset, length, delta and rotation, in that order. The steps run in a fixed
	 * order: optional undoubling, left rotation, optional reversal, then subtraction of delta.
	 */
	private static String decodeSubstring(boolean reverse, int[] params, byte[] oddFlags)
	{
		int offset = params[0];
		int length = params[1];
		int delta = params[2];
		int rotation = params[3];
		char[] source = new char[length];
		System.arraycopy(substringChars, offset, source, 0, length);

		char[] decoded;
		if(oddFlags != null)
		{
			// each char is the doubled source char minus the previous result
			decoded = new char[length];
			char previous = 0;
			for(int i = 0 ; i < length ; i++)
			{
				// Each char is 2 × source plus its odd flag, minus the previous result: source {3,
				// 4} with flags {1, 0} gives 7, then 8 − 7 = 1.
				if(oddFlags[i] == 1)
					decoded[i] = (char)((source[i] << 1) + 1 - previous);
				else
					decoded[i] = (char)((source[i] << 1) - previous);
				previous = decoded[i];
			}
		}
		else
		{
			decoded = source;
		}

		if(rotation > 0)
		{
			char[] head = Arrays.copyOfRange(decoded, 0, rotation);
			char[] tail = Arrays.copyOfRange(decoded, rotation, length);
			int tailLength = length - rotation;
			System.arraycopy(tail, 0, decoded, 0, tailLength);
			System.arraycopy(head, 0, decoded, tailLength, rotation);
		}

		char[] result;
		if(reverse)
		{
			result = new char[length];
			for(int i = 0 ; i < length ; i++)
			{
				result[i] = decoded[length - i - 1];
			}
		}
		else
		{
			result = decoded;
		}

		if(delta > 0)
		{
			for(int i = 0 ; i < length ; i++)
			{
				result[i] -= delta;
			}
		}
		return new String(result);
	}

	/**
	 * permuteChars pulls the four key chars to the front. The remaining chars are each XORed with
	 * keyBlock[i % 4] and the low bits of i × xorKeyLong, so the output is four chars shorter than
	 * the input.
	 */
	private static String xorDecodeWithKey(char[] keys)
	{
		char[] keyBuffer = permuteChars(xorKeyLong, keys);
		char[] keyBlock = Arrays.copyOfRange(keyBuffer, 0, 4);
		keys = Arrays.copyOfRange(keyBuffer, 4, keyBuffer.length);
		for(int i = 0 ; i < keys.length ; i++)
		{
			keys[i] = (char) (keys[i] ^ keyBlock[i % 4] ^ i * xorKeyLong);
		}
		return new String(keys);
	}
	/**
	 * Sixteen Feistel rounds over two 32-bit halves, followed by whitening with keyBlock[16] and
	 * [17], so keyBlock needs at least 18 entries. With medium false, the key order is reversed to
	 * run the rounds backward and is restored before returning.
	 */
	private static int[] teaCipher(char[] caseBuffer, int[] keyBlock, boolean medium)
	{
		int i = ((caseBuffer[0] << 16) + (caseBuffer[1]));
		int u = ((caseBuffer[2] << 16) + (caseBuffer[3]));
		if(!medium) {
			reverseInts(keyBlock);
		}
		int roll = 0;
		int trip = 0;

		while(trip < 16) {
			int test = i ^ keyBlock[roll++];
			i=(u) ^ sboxRound(test);
			u=test;
			trip ++;
		}

		i = i ^ keyBlock[16];
		u = u ^ keyBlock[17];

		int[] resultBlocks = new int[]{u, i};

		caseBuffer[0] = (char)(u >>> 16); 
		caseBuffer[1] = (char)u; 
		caseBuffer[2] = (char)(i >>> 16); 
		caseBuffer[3] = (char)i; 

		if(!medium) {
			reverseInts(keyBlock);
		}
		return resultBlocks;
	}
	/**
	 * Each byte of i indexes one of four lookup tables, and the results are combined by adding,
	 * XORing, then adding again. The unsigned shift keeps the top index within 0 to 255.
	 */
	private static int sboxRound(int i) {
		CipherTables table = CipherTables.tables;
		int temp1 = table.lookup[0][i >>> 24];
		int temp2 = table.lookup[1][(i >>> 16) & 0xff];
		int temp3 = table.lookup[2][(i >>> 8) & 0xff];
		int temp4 = table.lookup[3][i & 0xff];

		int temp = temp1 + temp2;
		temp = temp ^ temp3;
		temp = temp + temp4;
		return temp;
	}
	/**
	 * Reverses in place; for an odd length, the middle element stays where it is.
	 */
	private static void reverseInts(int[] resultBlocks) {
		for(int i = 0 ; i < (resultBlocks.length / 2) ; i++) {
			int temp = resultBlocks[i];
			resultBlocks[i] = resultBlocks[(resultBlocks.length - i) - 1];
			resultBlocks[(resultBlocks.length - i) - 1] = temp;
		}
	}
	/**
	 * Each byte is formatted with a pattern that is decoded again on every iteration.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte value : bytes) {
			sb.append(String.format(xorDecodeWithKey(new char[]{}).intern(), value));
		}
		return sb.toString();
	}

}
