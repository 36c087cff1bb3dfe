/*
 * Serves a protected file through the TMS4Encrypt native calls. One of the load methods first
 * reads a policy for the url and caches its fields. getStatus then opens the file under that
 * policy handle, writeTo streams it on a FileStreamer worker, getProgress reports the read
 * position and shutdown closes the file. policyHandle and the inherited fileHandle are shared
 * state: each load closes both before reading again, and the policy getters throw until a load
 * succeeds. The private static helpers build the log tag, log messages and exception text from the
 * key tables at the end of the class.
 */
package com.dalvilia.tms4webserver.net;

import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

public class PolicyFileSource extends ContentHandler {

	/**
	 * When true, getStatus and writeTo log return codes and handles under tag.
	 */
	boolean debug = false;
	/**
	 * Handle from the policy read, where 0 means no policy is loaded; getStatus and every getter
	 * test it.
	 */
	int policyHandle = 0;
	/**
	 * These cached policy fields are filled only by a successful load. After a later failed load
	 * they keep their old values, but the getters throw because policyHandle is back to 0.
	 */
	String policyUrl = "";
	String watermark = "";
	String userId = "";
	int policyType = 0;
	int endTime = 0;
	int policyCount = 0;
	int serviceLevel = 0;
	/**
	 * Built once per instance by decodeAll with offset 127; the getters' exception text comes from
	 * the same call.
	 */
	String tag = decodeAll(null, null, 127, new byte[] {}).intern();

	public PolicyFileSource(String url) {
		super(url);
		state = TMS4EServer.PORT_CONTROL;
	}

	/**
	 * Integer division, so with a grid width of 4 the value 13 lies in row 3.
	 */
	private static int divide(int a,int b) {
		return a / b;
	}

	/**
	 * Mixes key2 into s3[0] and key3 into s2[2]. It then runs wrapMix on the two four-entry states
	 * for each char and xors the char with one state entry and the static salts. values is
	 * overwritten, and both state arrays need at least four entries.
	 */
	private static String decodeChars(char[] values,char[] s2,char[] s3,char key2,int key3) {
		s3[0] = (char) (s3[0] ^ key2);
		s2[2] = (char) (s2[2] + (char) key3);
		// decodes in place, each step advancing the mixing state
		for ( int i = 0; i < values.length; i++) {
			wrapMix(s3, s2, i);
			// This is the entry wrapMix just rewrote, so i=0 uses entry 3 and i=1 uses entry 0.
			int keyExp = (i + 3) % 4;
			char keyFactor = s3[keyExp];
			values[i] = (char) (values[i] ^ keyFactor ^ longSalt ^ zeroSalt ^ xorKey);
		}
		return new String(values);
	}

	/**
	 * True when every neighbouring difference fits a signed byte (-128..127); chars 65 then 300
	 * differ by 235 and fail, and strings shorter than two chars pass.
	 */
	private static boolean isByteRange(String str) {
		boolean lastState = true;
		for ( int i = 1; i < str.length(); i++) {
			char c1 = str.charAt(i);
			char c2 = str.charAt(i - 1);
			int res = c1 - c2;
			if (res != (byte) res) {
				lastState = false;
				break;
			}
		}
		return lastState;
	}

	/**
	 * Splits the long into four 16-bit chars, lowest first, so 0x0004000300020001L gives
	 * {1,2,3,4}.
	 */
	private static char[] toCharKey(long key) {
		char[] arr = new char[4];
		for ( int i = 0; i < arr.length; i++) {
			arr[i] = (char) (key >> (i << 4));
		}
		return arr;
	}

	/**
	 * Fills s2.length+4 slots. A slot takes the next s1 char when its mask bit is set and fewer
	 * than four s1 chars are used, or when s2 is used up; otherwise it takes the next s2 char.
	 * Mask 0b0101 with two s2 chars gives s1[0], s2[0], s1[1], s2[1], s1[2], s1[3].
	 */
	private static char[] interleave(char[] s1,long mask,char[] s2) {
		char[] result = new char[s2.length + 4];
		for ( int i = 0, index1 = 0, index2 = 0; i < result.length; i++) {
			if (((mask >>> i) & 1) == 1 && index1 < 4 || index2 >= s2.length) {
				result[i] = s1[index1++];
			} else {
				result[i] = s2[index2++];
			}
		}
		return result;
	}

	private static int modulo(int a,int b) {
		return a % b;
	}

	/**
	 * The first char is key2+charBase, and each later char adds a table entry, offset by key4 and
	 * xored with key5. byteKeys is read whenever it is non-null; otherwise shortKeys is read.
	 */
	private static String decodeShortKeys(int key1,int key2,int key3,short key4,byte key5) {
		StringBuilder sb = new StringBuilder();
		int len = key3 + lengthOffset;
		// a length of -1 means the length is stored in the key table
		boolean storedLength = len == -1;
		if (storedLength) {
			if (byteKeys != null) {
				len = (byte) (byteKeys[baseIndex + key1] + lengthOffset);
			} else {
				len = (short) (shortKeys[baseIndex + key1] + lengthOffset);
			}
		}
		if (len <= 0) {
			return sb.toString();
		}
		// Starts at the last delta and walks down. With a stored length the entry at
		// baseIndex+key1 is the length, so the deltas sit one place later. For len 3 without a
		// stored length, the loop reads baseIndex+key1+1 and then baseIndex+key1.
		int index = baseIndex + key1 + len - 2 + (storedLength ? 1 : 0);
		char val = (char) (key2 + charBase);
		sb.append(val);
		for ( int i = 1; i < len; i++) {
			if (byteKeys != null) {
				// The char sum wraps modulo 65536, so deltas can move the value down as well as
				// up.
				val += (byte) (byteKeys[index] + key4) ^ key5;
			} else {
				val += (short) (shortKeys[index] + key4) ^ key5;
			}
			index--;
			sb.append(val);
		}
		return sb.toString();
	}

	/**
	 * Undoes a pairwise substitution over blockKeys laid out as rows of width blockKey. Equal
	 * pairs are only shifted by key. Pairs in one column step back a row, pairs in one row step
	 * back a column, with wrap, and any other pair swaps columns. length sets the output size and
	 * must not exceed values.length.
	 */
	private static String decodeKeyedString(char[] values,int length,byte key) {
		char[] blockKeysRef = blockKeys;
		char blockKey2 = blockKey;
		char[] resultArr = new char[length];
		// an odd trailing character is only shifted by the key
		if (length % 2 != 0) {
			length--;
			resultArr[length] = (char) (values[length] - key);
		}
		for ( int i = 0; i < length; i += 2) {
			char charA = values[i];
			char charB = values[i + 1];
			if (charA == charB) {
				resultArr[i] = (char) (charA - key);
				resultArr[i + 1] = (char) (charB - key);
			} else {
				int charAQuotient = divide(charA, blockKey2);
				int charARemainder = modulo(charA, blockKey2);
				int charBQuotient = divide(charB, blockKey2);
				int charBRemainder = modulo(charB, blockKey2);
				if (charARemainder == charBRemainder) {
					// same column: step back one row
					int firstRow = wrapIndex(charAQuotient, blockKey2);
					int secondRow = wrapIndex(charBQuotient, blockKey2);
					int firstIndex = linearIndex(firstRow, charARemainder, blockKey2);
					int secondIndex = linearIndex(secondRow, charBRemainder, blockKey2);
					resultArr[i] = blockKeysRef[firstIndex];
					resultArr[i + 1] = blockKeysRef[secondIndex];
				} else if (charAQuotient == charBQuotient) {
					// same row: step back one column
					int firstColumn = wrapIndex(charARemainder, blockKey2);
					int secondColumn = wrapIndex(charBRemainder, blockKey2);
					int firstIndex = linearIndex(charAQuotient, firstColumn, blockKey2);
					int secondIndex = linearIndex(charBQuotient, secondColumn, blockKey2);
					resultArr[i] = blockKeysRef[firstIndex];
					resultArr[i + 1] = blockKeysRef[secondIndex];
				} else {
					// otherwise swap the columns
					int firstIndex = linearIndex(charAQuotient, charBRemainder, blockKey2);
					int secondIndex = linearIndex(charBQuotient, charARemainder, blockKey2);
					resultArr[i] = blockKeysRef[firstIndex];
					resultArr[i + 1] = blockKeysRef[secondIndex];
				}
			}
		}
		return new String(resultArr);
	}

	/**
	 * At step index, s1[(index+3)%4] becomes (32718*s1[index%4] + s2[(index+2)%4]) mod 65535. s2
	 * at that same slot gets the quotient by 65535 computed from the old s1 value, because s1 is
	 * written last. For example, s1[0]=2 and s2[2]=5 at index 0 make s1[3]=65441. The largest
	 * product plus addend, 2144239665, still fits an int.
	 */
	private static void wrapMix(char[] s1,char[] s2,int index) {
		int mod = 65535;
		int mul = 32718;
		int index1 = index % 4;
		int index2 = (index + 2) % 4;
		int index3 = (index + 3) % 4;
		int mulResult = mul * s1[index1] + s2[index2];
		char newVal1 = (char) (mulResult % mod);
		mulResult = mul * s1[index3] + s2[index2];
		s2[index3] = (char) (mulResult / mod);
		s1[index3] = newVal1;
	}

	/**
	 * Same split as toCharKey: four 16-bit chars from the low end up.
	 */
	private static char[] toCharKey2(long key) {
		char[] arr = new char[4];
		for ( int i = 0; i < arr.length; i++) {
			char val = (char) (key >> (i << 4));
			arr[i] = val;
		}
		return arr;
	}

	/**
	 * Reverses interleave's placement for the same mask. Chars at set mask bits go to slots 0–3
	 * while fewer than four are placed, and the rest go from slot 4 on. This lets decodeKey cut
	 * the key from the data at index 4.
	 */
	private static char[] interleaveKey(long mask,char[] arr) {
		char[] result = new char[arr.length];
		for ( int i = 0, i1 = 0, i2 = 4; i < arr.length; i++) {
			if (((mask >>> i) & 1) == 1 && i1 < 4 || i2 >= result.length) {
				result[i1++] = arr[i];
			} else {
				result[i2++] = arr[i];
			}
		}
		return result;
	}

	/**
	 * One step back with wrap inside 0..s2-1: (0,4) gives 3 and (2,4) gives 1.
	 */
	private static int wrapIndex(int s1,int s2) {
		return (s1 + s2 - 1) % s2;
	}

	/**
	 * Row-major position: row 1, column 2 at width 4 is 6.
	 */
	private static int linearIndex(int a,int b,int c) {
		return a * c + b;
	}

	/**
	 * Shifts each of the first pkgLen chars by realLen - charOffset, rotates left by moveLen and
	 * optionally reverses. Buffer ABCDE with moveLen 2 becomes CDEAB, and reversed it becomes
	 * BAEDC. values needs pkgLen entries, and moveLen must not exceed pkgLen.
	 */
	private static String decodeReversed(int realLen,int moveLen,boolean reversed,char[] values,int pkgLen) {
		char[] buf = new char[pkgLen];
		for ( int i = 0; i < (pkgLen); i++) {
			int val = values[i] + realLen - charOffset;
			buf[i] = (char) val;
		}
		if (moveLen > 0){
			char[] pkg1 = Arrays.copyOfRange(buf,0,moveLen);
			char[] pkg2 = Arrays.copyOfRange(buf,moveLen,pkgLen);
			System.arraycopy(pkg2,0,buf,0,buf.length - moveLen);
			System.arraycopy(pkg1,0,buf,buf.length - moveLen,moveLen);
		}
		if (reversed) {
			char[] rt = new char[pkgLen];
			for ( int i = 0; i < pkgLen; i++) {
				rt[i] = buf[pkgLen - i - 1];
			}
			return new String(rt);
		}
		return new String(buf);
	}

	/**
	 * Maps each entry through charKeys, subtracts keyOffset and writes the results in reverse
	 * order. useCharKeys selects the byte input (byte + offset); otherwise useDefaultKey selects
	 * the char input, and failing both the int input is used (value - offset). Only the selected
	 * array is read, so the others may be null.
	 */
	private static String decodeAll(char[] charInput,int[] intInput,int offset,byte[] byteInput) {
		char[] ck = charKeys;
		int keyLen = keyOffset;
		if (useCharKeys) {
			char[] res = new char[byteInput.length];
			for ( int index = 0; index < res.length; index++) {
				res[index] = (char) (ck[byteInput[res.length - 1 - index] + offset] - keyLen);
			}
			return new String(res);
		}
		if (useDefaultKey) {
			char res[] = new char[charInput.length];
			for ( int index = 0; index < res.length; index++) {
				res[index] = (char) (ck[(charInput)[(res.length- 1- index) ] - offset] - keyLen);
			}
			return new String(res);
		}
		int[] base = intInput;
		char res[] = new char[base.length];
		for ( int index = 0; index < res.length; index++) {
			res[index] = (char) (ck[base[(res.length - 1 - index) ] - offset] - keyLen);
		}
		return new String(res);
	}

	/**
	 * (3,4) gives 0.
	 */
	private static int nextIndex(int index,int len) {
		return (index + 1) % len;
	}

	/**
	 * Regroups the chars under mixSeed and treats the first four as a key. Each later char is
	 * xored with key[i%4] and with i*mixSeed.
	 */
	private static String decodeKey(char[] s1) {
		s1 = interleaveKey(mixSeed, s1);
		char[] s2 = Arrays.copyOfRange(s1, 0, 4);
		char[] s3 = Arrays.copyOfRange(s1, 4, s1.length);
		for ( int i = 0; i < s3.length; i++) {
			int cIdx = i % 4;
			// The expression widens to long, and the char cast keeps only the low 16 bits of
			// i*mixSeed.
			char decChar = (char) (s3[i] ^ s2[cIdx]
					^ i * mixSeed);
			s3[i] = decChar;
		}
		return new String(s3);
	}

	@Override
	public int getStatus() {
		if (policyHandle == 0) {
			return TMS4EServer.ERROR_NO_POLICY;
		}
		int[] arr = new int[1];
		int retCode = TMS4Encrypt.TMS4EOpenFile(policyHandle, arr);
		if (debug) {
			Log.e(tag, decodeReversed(258, 6, true, new char[] {}, 9).intern() + Integer.toString(retCode)
					+ decodeKey(new char[] {}).intern() + Integer.toString(arr[0]));
		}
		if (retCode == 0) {
			fileHandle = arr[0];
			return 0;
		}
		if (debug) {
			Log.e(tag, decodeShortKeys(-1051766064, -144954692, -36, (short) -104, (byte) 25).intern() + Integer.toString(retCode));
		}
		arr[0] = 0;
		return retCode;
	}

	@Override
	public void writeTo(OutputStream output, HttpResponse response, int offset) {
		if(debug) {
			Log.e(tag, decodeKeyedString(new char[] {}, 29, (byte) 12).intern() + fileHandle + decodeChars(new char[] {}, new char[]{}, new char[] {}, '\u1e2e', 0).intern() + offset);
		}
		// Any worker from a previous call is stopped before a new FileStreamer writes to the
		// stream.
		if (worker != null) {
			stop();
		}

		// The length passed to formatResponse is the on-disk size minus footerSize, and the date
		// is the file's last-modified time.
		File file = new File(url);
			worker = new FileStreamer(fileHandle, response.getRangeStart(),
						response.formatResponse(fileHandle, file.length() - footerSize, formatDate(file.lastModified()), getMimeType()),
						new BufferedOutputStream(output));
			worker.setOffset(offset);
			worker.start();
	}

	@Override
	public int getProgress() {
		// The native position is cast to int, so values beyond int range are truncated.
		return (int) TMS4Encrypt.TMS4ETellFile(fileHandle);
	}

	@Override
	public int shutdown() {
        int retCode = 0;
        if (fileHandle != 0){
          retCode = TMS4Encrypt.TMS4ECloseFile(fileHandle);
          fileHandle = 0;
        }
        return retCode;
	}

	/**
	 * Closes any earlier policy and file first, so a failed read leaves both handles at 0 and the
	 * getters throwing. On success it reads every policy field into the cache and returns
	 * TMS4E_OK; otherwise it returns the native code.
	 */
	public int loadPolicy(String userId,String userInfo) {
		if (policyHandle != 0) {
			TMS4Encrypt.TMS4EReadPolicyClose(policyHandle);
			policyHandle = 0;
		}
		if (fileHandle != 0){
	          TMS4Encrypt.TMS4ECloseFile(fileHandle);
	          fileHandle = 0;
	      }
		int[] arr = new int[]{0};
		int retCode = TMS4Encrypt.TMS4EReadPolicyEx(url, userId, userInfo, 0, arr);
		if (retCode == 0) {
			policyHandle = arr[0];
			policyUrl = TMS4Encrypt.TMS4EGetUrl(policyHandle);
			watermark = TMS4Encrypt.TMS4EGetWatermark(policyHandle);
			// The parameter userId shadows the field, so this. is needed here.
			this.userId = TMS4Encrypt.TMS4EGetUserId(policyHandle);
			policyType = TMS4Encrypt.TMS4EGetPolicyType(policyHandle);
			endTime = TMS4Encrypt.TMS4EGetEndTime(policyHandle);
			policyCount = TMS4Encrypt.TMS4EGetPolicyCount(policyHandle);
			serviceLevel = TMS4Encrypt.TMS4EGetServiceLevel(policyHandle);
			retCode = TMS4Encrypt.TMS4E_OK;
		}
		return retCode;
	}

	/**
	 * Same steps as the two-argument form, with info as the user id and an empty user info.
	 */
	public int loadPolicy(String info) {
		if (policyHandle != 0) {
			TMS4Encrypt.TMS4EReadPolicyClose(policyHandle);
			policyHandle = 0;
		}
		if (fileHandle != 0){
	          TMS4Encrypt.TMS4ECloseFile(fileHandle);
	          fileHandle = 0;
	      }
		int[] arr = new int[]{0};
		int retCode = TMS4Encrypt.TMS4EReadPolicyEx(url, info, "", 0, arr);
		if (retCode == 0) {
			policyHandle = arr[0];
			policyUrl = TMS4Encrypt.TMS4EGetUrl(policyHandle);
			watermark = TMS4Encrypt.TMS4EGetWatermark(policyHandle);
			// No parameter shadows the field here, so this assigns the cached userId.
			userId = TMS4Encrypt.TMS4EGetUserId(policyHandle);
			policyType = TMS4Encrypt.TMS4EGetPolicyType(policyHandle);
			endTime = TMS4Encrypt.TMS4EGetEndTime(policyHandle);
			policyCount = TMS4Encrypt.TMS4EGetPolicyCount(policyHandle);
			serviceLevel = TMS4Encrypt.TMS4EGetServiceLevel(policyHandle);
			retCode = TMS4Encrypt.TMS4E_OK;
		}
		return retCode;
	}

	/**
	 * Same steps, but it calls TMS4EReadPolicy and passes policyIndex where the other loads pass
	 * 0.
	 */
	public int loadPolicyWithIndex(String userId,String userInfo,int policyIndex) {
		if (policyHandle != 0) {
			TMS4Encrypt.TMS4EReadPolicyClose(policyHandle);
			policyHandle = 0;
		}
		if (fileHandle != 0){
	          TMS4Encrypt.TMS4ECloseFile(fileHandle);
	          fileHandle = 0;
	      }
		int[] arr = new int[]{0};
		int retCode = TMS4Encrypt.TMS4EReadPolicy(url, userId, userInfo, policyIndex, arr);
		if (retCode == 0) {
			policyHandle = arr[0];
			policyUrl = TMS4Encrypt.TMS4EGetUrl(policyHandle);
			watermark = TMS4Encrypt.TMS4EGetWatermark(policyHandle);
			this.userId = TMS4Encrypt.TMS4EGetUserId(policyHandle);
			policyType = TMS4Encrypt.TMS4EGetPolicyType(policyHandle);
			endTime = TMS4Encrypt.TMS4EGetEndTime(policyHandle);
			policyCount = TMS4Encrypt.TMS4EGetPolicyCount(policyHandle);
			serviceLevel = TMS4Encrypt.TMS4EGetServiceLevel(policyHandle);
			retCode = TMS4Encrypt.TMS4E_OK;
		}
		return retCode;
	}

	/**
	 * Each getter returns its cached value only while a policy handle is open and throws
	 * IllegalStateException otherwise.
	 */
	public String getPolicyUrl() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return policyUrl;
	}

	public String getWatermark() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return watermark;
	}

	public String getUserId() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return userId;
	}

	public int getPolicyType() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return policyType;
	}

	public int getEndTime() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return endTime;
	}

	public int getPolicyCount() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return policyCount;
	}

	public int getServiceLevel() {
		if (policyHandle == 0) {
			throw new IllegalStateException(decodeAll(null, null, 127, new byte[] {}).intern());
		}
		return serviceLevel;
	}
	/**
	 * Tables and constants read by the static decoders; only a null byteKeys makes decodeShortKeys
	 * fall back to shortKeys.
	 */
	private static short[] shortKeys;
	private static boolean useDefaultKey = true;
	private static char[] charKeys = new char[]{};
	/**
	 * decodeAll checks useCharKeys before useDefaultKey, so with both set the byte input is read.
	 */
	private static boolean useCharKeys = true;
	private static final char SHIFT_MASK = '\u7fce';
	private static int keyOffset = 4;
	private static int charOffset = 188;
	/**
	 * Its low bits act as the slot mask in interleaveKey, and it is also the per-index xor
	 * multiplier in decodeKey.
	 */
	private static long mixSeed = 5985166784645336021L;
	private static int lengthOffset = 35;
	private static int baseIndex = 1051766064;
	private static int charBase = 144954803;
	private static byte[] byteKeys = new byte[]{};
	/**
	 * Grid width for decodeKeyedString; blockKeys is read as rows of this many entries.
	 */
	private static char blockKey = 4;
	private static char[] blockKeys = new char[]{};
	private static int zeroSalt = 0;
	private static char xorKey = 9406;
	private static long longSalt = 0L;
	private static int stateA = 0;
	private static int stateB = 1;
	private static final char NO_CHAR = 65535;
}
