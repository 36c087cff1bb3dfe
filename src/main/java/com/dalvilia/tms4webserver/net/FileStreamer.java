/*
 * Streams one file, read through TMS4Encrypt from an open handle, into an output stream on its own
 * thread, and sends the stored response header first. run picks a buffer size from the device
 * model and SDK level, then seeks to the stored offset. It sends the header and the first data
 * chunk as a single write, then keeps reading and writing full buffers until the read is empty, a
 * write fails or the thread is interrupted, and finally closes the stream. The private static
 * helpers build the log tag, the model names and the log text from arrays, and they share the
 * static key and table fields.
 */
package com.dalvilia.tms4webserver.net;

import android.os.Build;
import android.util.Log;

import com.selvarel.cipher.CipherTables;
import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stream writer thread that streams a registered file, read through
 * <code>TMS4Encrypt</code>, into the output stream.
 * 
 * @see com.dalvilia.tms4webserver.net.StreamWriterThread
 */
public class FileStreamer extends StreamWriterThread {

	/**
	 * The decode calls inside each debug branch run only when this flag is true, so with it off no
	 * log text is built.
	 */
	boolean 		debugEnabled 	= false;
	/**
	 * Tag used by every Log call in run, built once per instance by decodeKeyed.
	 */
	String  		logTag			= decodeKeyed(new char[] {}).intern();
	
	/**
	 * Compared exactly against Build.MODEL in run; a match on SDK 15 or lower raises the buffer to
	 * 2 MB.
	 */
	private String excludedModel 	= decodeBytes(null, null, 127, new byte[] {}).intern();
	/**
	 * Prefix tested against Build.MODEL; a match on SDK 15 or higher shrinks the buffer to 1024
	 * bytes.
	 */
	private String modelPrefix 		= rotateDecode(260, 3, false, new char[] {}, 4).intern();
	
	/**
	 * Creates a new <code>FileStreamer</code> instance.
	 */
	public FileStreamer(int handle, int offset, String responseHeader, OutputStream output) {
		// run later reads the inherited handle, offset, responseHeader, output and bufferSize
		// fields.
		super(handle, offset, responseHeader, output);
	}
	
	/**
	 * Defines the format of the runnable object represented by this 
	 * <code>FileStreamer</code> instance.
	 */
	@Override
	public void run() {		
		
		if (debugEnabled)
			Log.d(logTag, rotateDecode(286, 9, false, new char[] {}, 28).intern() + handle
				+ decodeSubstitution(new char[] {}, 13, (byte) 98).intern() + getId()
				+ decodeTableString(1150289822, 1692340858, -2, (short) -44, (byte) -116).intern()
				+ (int) TMS4Encrypt.TMS4ETellFile(handle));
		
		String model 	= Build.MODEL;
		
		if (debugEnabled)			
			Log.d(logTag, decodeSubstitution(new char[] {}, 9, (byte) 11).intern() + model);
		
		if (excludedModel.equals(model)) {
			if (Build.VERSION.SDK_INT <= 15)
				this.bufferSize = 2048 * 1024; // 2MB
		}
		// This test runs after the exact-model test, so the last matching rule wins. On SDK 15 a
		// model that passes both tests ends at 1024 bytes.
		if (model.startsWith(modelPrefix)) {
			if (Build.VERSION.SDK_INT >= 15)
				this.bufferSize = 1024;
		}
		
		if (debugEnabled)
			Log.e(logTag, decodePairs(new char[] {}).intern() + bufferSize);
		
		// Holds the header plus the first chunk, and is reused afterwards for every later chunk.
		byte   bytes[] 	= new byte[ bufferSize ];
		byte   strBytes[] = responseHeader.getBytes();
		
		if (debugEnabled)
			Log.d(logTag, decodeChars(0, '\u9680', 15).intern() + responseHeader);
		
		// Sized so that the header and the first chunk fill exactly one buffer. With a 1024-byte
		// buffer and a 200-byte header, 824 data bytes are read. The header must be shorter than
		// bufferSize, or the array size is negative and allocation throws.
		byte   pBytes[] = new byte[bufferSize - strBytes.length ];
	
		if (debugEnabled)
			Log.e(logTag, decodeIntArray(new int[] {}, 35).intern() + pBytes.length);
	
		TMS4Encrypt.TMS4ESeekFile(handle, this.offset, 0);
		int count 		= TMS4Encrypt.TMS4EReadFile(pBytes, pBytes.length, handle);
		
		System.arraycopy(strBytes,0,bytes,0,strBytes.length);
		// All of pBytes is copied even when fewer bytes were read; the write below sends only the
		// part that was filled.
		System.arraycopy(pBytes,0,bytes,strBytes.length,pBytes.length);
		
		try {
			// Math.max keeps a failed or empty read from cutting into the header. With a 200-byte
			// header and a count of -1, exactly 200 bytes are written.
			output.write(bytes, 0, strBytes.length + Math.max(count, 0));
			output.flush();
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// position starts at the file offset reached after the first chunk and grows with every
		// chunk in the loop.
		this.offset += count;
		int position = this.offset;
		
		while ( !Thread.interrupted() ) {
			if ( Thread.interrupted() ) {
				if (debugEnabled)
					Log.e(logTag, decodeTableString(1150289834,1692340919,-2,(short) 113,(byte) 76).intern());
			}
			
			// From here on the whole buffer takes data, because the header has already gone out.
			count = TMS4Encrypt.TMS4EReadFile( bytes, bytes.length, handle );
			
			// A zero or negative count ends streaming, whether the file has ended or the read
			// failed.
			if ( count <= 0 ) {
				if (debugEnabled)
					Log.d(logTag, decodeIntArray(new int[] {}, 16).intern() + Integer.toString(count));
				break;
			}
			
			position += count;
			try {
				output.write(bytes, 0, count);
				output.flush();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A failed write, for example on a closed connection, stops the loop so that no
				// further reads happen.
				break;
			}			
		}
		
		try {
			// Reached on every loop exit, so the stream is closed once streaming ends by any
			// route.
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (debugEnabled)
			Log.d(logTag, decodeTableString(1150289846,1692340933,-2,(short) 95,(byte) -49).intern() + this.handle + decodeSubstitution(new char[] {}, 13, (byte) 98).intern() + this.getId());
	}
	
	/**
	 * Subtracted from each looked-up char in decodeBytes.
	 */
	private static int			tableOffset = 27;
	/**
	 * Subtracted from every char in rotateDecode after its offset is added.
	 */
	private static int			offsetShift = 195;
	/**
	 * keyZeta, keyBeta, keyDelta and keyAlpha are passed to decodePairs as the k0 to k3 block
	 * keys, in that order.
	 */
	private static char 		keyAlpha = '\u8b5d';
	private static char 		keyBeta = '\u33cd';
	private static char 		keyDelta = '\u494b';
	private static char 		keyZeta = '\u683c';
	/**
	 * XORed into each char in decodeKeyed; only its low 16 bits survive the char cast.
	 */
	private static long			longKey = -641671051115260384L;
	private static long			longMix = 8818085401001607026L;
	private static short []		shortKeys;
	private static char []		charData = new char[]{};		
	private static char []		lookupTable = new char[]{};
	private static boolean reverseFlag = true;
	private static boolean tableFlag = true;

	/**
	 * indexStep, baseIndex and charBase shape the indices and the first char in decodeTableString.
	 */
	private static int indexStep = 1;
	private static int baseIndex = -1150289822;
	private final static char keyChar = '\u9e37';
	private static int charBase = -1692340814;
	private static byte[] byteTable = new byte[]{};
	/**
	 * Width of the square grid in decodeSubstitution, so the grid holds modulus * modulus entries,
	 * 25 here.
	 */
	private static char modulus = 5;
	private static char[] substitutionTable = new char[]{};
	/**
	 * Cloned for each decodeIntArray call; teaBlock reads indices 0 to 17, so it needs at least 18
	 * entries.
	 */
	private static int[] roundKeys = new int[]{};
	
	/**
	 * True when each step between neighbouring chars fits in a signed byte, -128 to 127. For "az"
	 * the step is 25, so the result is true; a step of 159 casts to -97, which differs, so the
	 * result is false. Strings of zero or one char return true.
	 */
	private static boolean hasByteSteps(String str)
	{
	  boolean isArrayStorable = true;

	  for (int i = 1; i < str.length(); i++) {
	    if (((byte) (str.charAt(i) - str.charAt(i - 1)) !=
	        (str.charAt(i) - str.charAt(i - 1)))) {
	      isArrayStorable = false;
	      break;
	    }
	  }

	  return isArrayStorable;
	}
	
	/**
	 * Sign is ignored, and trial division runs up to the square root plus one. For -7 the result
	 * is true; for 9 the divisor 3 gives false.
	 */
	private static boolean isPrime(int n) {
	    if( Math.abs(n) < 2 ) return false;
	    if( Math.abs(n) == 2 || Math.abs(n) == 3 ) return true;
	    for(int i = 2; i < Math.sqrt(Math.abs(n)) + 1; i++)
	        if( Math.abs(n) % i == 0 )
	            return false;

	    return true;
	}

	/**
	 * Builds a string from a record in byteTable, or in shortKeys when byteTable is null. The
	 * first char is charBase + ddlObject, and each later char adds (entry + shortPrefixCode) ^
	 * bytePrefixCode, walking backwards through the record. The run call passes tableField -2, so
	 * shortSize is -1 and the length comes from the table at baseIndex + recordField, which is
	 * index 0.
	 */
	private static String decodeTableString(
			int recordField, int ddlObject, 
			int tableField, short shortPrefixCode, byte bytePrefixCode) {
		StringBuilder sb = new StringBuilder();
		int shortSize = tableField + indexStep;
		boolean sizeFromTable = shortSize == -1;
		
		// The length is read from the table when no explicit length is given.
		if (sizeFromTable) {
			if (byteTable != null)
				shortSize = (byte) (byteTable[baseIndex + recordField] + indexStep);
			else
				shortSize = (short) (shortKeys[baseIndex + recordField] + indexStep);
		}

		if (shortSize > 0) {
			// With the length stored at index p, this starts at p + length - 1 and counts down to
			// p + 1. For a length of 4 at index 0, entries 3, 2 and 1 give the three chars that
			// follow the first.
			int shortIndex = baseIndex + (recordField + shortSize - 2) + (sizeFromTable ? 1 : 0);
			char decodedChar = (char) (charBase + ddlObject);
			sb.append(decodedChar);
			
			for (int i = 1; i < shortSize; i++) {
				if (byteTable != null)
					decodedChar += (byte) (byteTable[shortIndex--] + shortPrefixCode) ^ bytePrefixCode;
				else
					decodedChar += (short) (shortKeys[shortIndex--] + shortPrefixCode) ^ bytePrefixCode;
				
				sb.append(decodedChar);
			}
		}

		return sb.toString();
	}

	private static int multiplyAdd(int row, int column, int factor) {
		return (row * factor) + column;
	}

	private static int divide(int value, int aModulus) {
		return value / aModulus;
	}

	private static int modulo(int value, int aModulus) {
		return value % aModulus;
	}

	/**
	 * Wraps to the end, so prevIndex(0, 5) is 4; nextIndex(4, 5) is likewise 0.
	 */
	private static int prevIndex(int index, int total) {
		return (index + total - 1) % total;
	}

	private static int nextIndex(int index, int total) {
		return (index + 1) % total;
	}
	
	// Half of the value, rounded up to the next even number.
	private static int nextEvenHalf(int value) {
		// For 6 the result is 4 (6 is not a multiple of 4), for 8 it is 4, for 5 it is 4 (3 is
		// odd, so 2 more), and for 7 it is also 4.
		return value % 2 == 0 ? value % 4 == 0 ? value / 2 : value / 2 + 1
				: (value / 2 + 1) % 2 == 0 ? value / 2 + 1 : value / 2 + 2;
	}
	
	private static void teaDecryptBlock(char[] x, char k0, char k1, char k2, char k3) {
        // All arithmetic wraps at 16 bits, and + binds tighter than ^. The start sum 0xE370 equals
        // 16 * 40503 mod 65536, the sum reached after encryption's 16 rounds. Each round then
        // undoes z before y.
        char n = 16, sum = 0xE370, y = x[0], z = x[1], delta = 40503;// 0x9e37;        
        while (n-- > 0) {
            z -= (y << 4) + k2 ^ y + sum ^ (y >>> 5) + k3;
            y -= (z << 4) + k0 ^ z + sum ^ (z >>> 5) + k1;
            sum -= delta;
        }

        x[0] = y;
        x[1] = z;
    }

	private static void teaEncryptBlock(char[] x, char k0, char k1, char k2, char k3) {
        // Inverse of teaDecryptBlock, adding delta before each round and updating y before z.
        char n = 16, sum = 0, y = x[0], z = x[1], delta = 40503;// 0x9e37;        
        while (n-- > 0) {
            sum += delta;
            y += (z << 4) + k0 ^ z + sum ^ (z >>> 5) + k1;
            z += (y << 4) + k2 ^ y + sum ^ (y >>> 5) + k3;
        }

        x[0] = y;
        x[1] = z;
    }
	
	/**
	 * Each pair of ints is split into four 16-bit chars and decrypted by teaBlock, and the result
	 * is cut to decLength. Four ints give 8 chars, so a decLength of 7 keeps the first 7. The
	 * input length must be even, and the clone keeps teaBlock's key reversal off the shared
	 * roundKeys.
	 */
	private static String decodeIntArray(int[] encryptedData, int decLength) 
	{
		char[] decData = new char[encryptedData.length << 1];
		char[] tmp = new char[4];
		int dataIndex = 0;
		int [] decryptionKey = roundKeys.clone();
		
		while (dataIndex < encryptedData.length) {
			tmp[0] = (char) (encryptedData[dataIndex] >>> 16);
			tmp[1] = (char) encryptedData[dataIndex];
			tmp[2] = (char) (encryptedData[dataIndex + 1] >>> 16);
			tmp[3] = (char) encryptedData[dataIndex + 1];
			
			teaBlock(tmp, decryptionKey, false);
			
			decData[ dataIndex << 1 ] 		 = tmp[0];
			decData[ (dataIndex << 1) + 1 ]  = tmp[1];
			decData[ (dataIndex << 1) + 2 ]  = tmp[2];
			decData[ (dataIndex << 1) + 3 ]  = tmp[3];
			
			dataIndex += 2;
		}
		return new String(Arrays.copyOfRange(decData, 0, decLength));
	}
	
	/**
	 * The first char is the key and is dropped from the output. Each later char i is XORed with i
	 * * key and longKey, then cut to 16 bits.
	 */
	private static String decodeKeyed(char[] encryptedData) {
		char encryptionKey = encryptedData[ 0 ];
		char[] decData = new char[ encryptedData.length - 1 ];
		
		for (int i = 1; i < encryptedData.length; i++)
			decData[i - 1] = (char) (encryptedData[i] ^ (i * encryptionKey) ^ longKey);
		
		return new String(decData);
	}
	
	/**
	 * Reads decryptionLength chars of charData from startIndex, XORing each one with i * longMix
	 * and the given key.
	 */
	private static String decodeChars(int startIndex, char encryptionKey, int decryptionLength) {
		char[] decData = new char[ decryptionLength ];
		
		for (int i = 0; i < decryptionLength; i++)
			decData[i] = (char) (charData[startIndex + i] ^ (i * longMix) ^ encryptionKey);
		
		return new String(decData);
	}
	
	private static void reverseInts(int[] x) {
        int t;
        
        // Swaps the ends inward in place; for an odd length the middle entry stays where it is.
        for (int i = 0; i < (x.length / 2); i++) {
            t = x[i];
            x[i] = x[(x.length - i) - 1];
            x[(x.length - i) - 1] = t;
        }
	}
	
	// Decrypts the data pair by pair; the first decrypted char holds the length.
	private static String decodePairs(char[] encryptedData) {	
		char length = 0;
		// The input length must be even. If the stored length exceeds the data, copyOfRange pads
		// the result with zero chars.
		char[] decryptedData  = new char[ encryptedData.length ];
		char[] batch = new char[ 2 ];
		
		for (int i = 0; i < encryptedData.length;) {
			batch[0] = encryptedData[i];
			batch[1] = encryptedData[i + 1];
			
			teaDecryptBlock(batch, keyZeta, keyBeta, keyDelta, keyAlpha); 
			
			decryptedData[ i ] 		 = batch[ 0 ];
			decryptedData[ i + 1 ]  = batch[ 1 ];
			
			i += 2;
			 
			if ( i >= encryptedData.length )
				break;
		}
		
		length = decryptedData[ 0 ];
		decryptedData  = Arrays.copyOfRange(decryptedData, 1, 1 + length);	
		
		return new String(decryptedData);
	}
	
	// Feistel rounds over two 32-bit halves; the key is used in reverse order when decrypting.
	private static int[] teaBlock(char[] msg, int[] key, boolean encrypt)
    {
        // Packs four 16-bit chars into two 32-bit halves, and the same layout is written back into
        // msg. The returned array is only a copy of what lands in msg.
        int left = (msg[0] << 16) + msg[1];
        int right = (msg[2] << 16) + msg[3];

        // Reversing the 18 keys makes decryption use the round keys backwards, with the two final
        // keys swapped. The second reversal restores the caller's order.
        if (!encrypt)
        	reverseInts(key);

        for (int round = 0; round < rounds; round++) {
        	int mixed = left ^ key[round];
        	left = right ^ aesRound(mixed);
        	right = mixed;
        }

        int outRight = key[16] ^ left;
        int outLeft = right ^ key[17];
        int [] returnVal = new int[] { outLeft, outRight };
        msg[0] = (char) (outLeft >>> 16);
        msg[1] = (char) outLeft;
        msg[2] = (char) (outRight >>> 16);
        msg[3] = (char) outRight;
        
        if (!encrypt)
        	reverseInts(key);

        return returnVal;
    }

	/**
	 * One round key per round, indices 0 to 15; indices 16 and 17 are used after the loop.
	 */
	private static final int rounds = 16;
	
	private static int aesRound(int x)
	{
		// Combines four byte-indexed table lookups as ((T0 + T1) ^ T2) + T3, wrapping at 32 bits.
		// The unsigned shift by 24 already yields 0 to 255, so b0 needs no mask.
		CipherTables tDecryption = CipherTables.tables;
		int b0 = (x >>> 24);
		int b1 = (x >>> 16) & 0xFF;
		int b2 = (x >>> 8) & 0xFF;
		int b3 = x & 0xFF;
		b0 = (tDecryption.lookup[0][b0] + tDecryption.lookup[1][b1]) ^ tDecryption.lookup[2][b2];
		b0 += tDecryption.lookup[3][b3];
		return b0;
	}
	
	/**
	 * tableFlag is checked first, then reverseFlag. In every branch the index arrays are read from
	 * the end, each picks a char from lookupTable, and tableOffset is subtracted. Only the
	 * lengthTable branch adds keyShift; the others subtract it. The excludedModel initializer
	 * passes null for the other two arrays, so it relies on tableFlag being true.
	 */
	private static String decodeBytes(char[] charTable, int[] offsetTable, int keyShift, byte[] lengthTable) {
		char[] byteData = lookupTable;
		int shift = tableOffset;
		
		if (tableFlag) {
			int length = lengthTable.length;
			char[] decodedData = new char[length];
			for (int i = 0; i < length; i++)
				decodedData[i] = (char) (byteData[lengthTable[length - 1 - i] + keyShift] - shift);
			return new String( decodedData );
		} else if (reverseFlag) {
			int length = charTable.length;
			char[] decodedData = new char[length];
			for (int i = 0; i < length; i++)
				decodedData[i] = (char) (byteData[charTable[length - 1 - i] - keyShift] - shift);
			return new String( decodedData );
		} else {
			int length = offsetTable.length;
			char[] decodedData = new char[length];
			for (int i = 0; i < length; i++)
				decodedData[i] = (char) (byteData[offsetTable[length - 1 - i] - keyShift] - shift);
			return new String( decodedData );
		}
	}

	// Pairwise decoding on a square grid of substitutionTable, modulus chars wide.
	private static String decodeSubstitution(char[] encryptedData, int decryptionLength, byte encryptionKey) {
		char[] table = substitutionTable;
		char size = modulus;
		char[] decryptedData = new char[decryptionLength];
		
		// An odd trailing char is only shifted by the key.
		if (decryptionLength % 2 != 0) {
			decryptionLength--;
			decryptedData[decryptionLength] = (char) (encryptedData[decryptionLength] - encryptionKey);
		}
		
		// Each pair is located on the grid by row = c / size and column = c % size. With size 5,
		// chars 7 and 12 share column 2, so they move up one row to indices 2 and 7. Chars 6 and
		// 13 share neither row nor column, so their columns swap, giving indices 8 and 11.
		for (int i = 0; i < decryptionLength; i += 2) {
			char first = encryptedData[i];
			char second = encryptedData[i + 1];
			
			// Two equal chars are only shifted back by the key, like an odd trailing char.
			if (first == second) {
				decryptedData[i] = (char) (first - encryptionKey);
				decryptedData[i + 1] = (char) (second - encryptionKey);
			} else {
				int firstRow = divide(first, size);
				int firstColumn = modulo(first, size);
				int secondRow = divide(second, size);
				int secondColumn = modulo(second, size);
				
				if (firstColumn == secondColumn) {
					int firstIndex = multiplyAdd(prevIndex(firstRow, size), firstColumn, size);
					int secondIndex = multiplyAdd(prevIndex(secondRow, size), secondColumn, size);
					decryptedData[i] = table[firstIndex];
					decryptedData[i + 1] = table[secondIndex];
				} else if (firstRow == secondRow) {
					int firstIndex = multiplyAdd(firstRow, prevIndex(firstColumn, size), size);
					int secondIndex = multiplyAdd(secondRow, prevIndex(secondColumn, size), size);
					decryptedData[i] = table[firstIndex];
					decryptedData[i + 1] = table[secondIndex];
				} else {
					int firstIndex = multiplyAdd(firstRow, secondColumn, size);
					int secondIndex = multiplyAdd(secondRow, firstColumn, size);
					decryptedData[i] = table[firstIndex];
					decryptedData[i + 1] = table[secondIndex];
				}
			}
		}
		
		return new String(decryptedData);
	}	
	
	/**
	 * Appends one formatted piece per byte, using a pattern decoded at each step; the builder is
	 * sized for two chars per byte.
	 */
	public static String formatBytes(byte[] buffer) {
		StringBuilder sb = new StringBuilder(buffer.length * 2);
		for (byte b : buffer)
			sb.append(String.format(decodeSubstitution(new char[] {}, 4, (byte) 0).intern(), b));
		return sb.toString();
	}

	/**
	 * Adds offset and subtracts offsetShift from each char, rotates left by rotation, then
	 * reverses the result if asked. For five chars a to e with rotation 2, the result is c d e a
	 * b. The rotation must not exceed decLength.
	 */
	private static String rotateDecode(int offset, int rotation, boolean reverse, char[] decData, int decLength) {
		char[] decodedData = new char[decLength];
		
		for (int i = 0; i < decodedData.length; i++) {
			decodedData[i] = (char)(decData[i] + offset);
			decodedData[i] -= offsetShift;
		}			
		
		if (rotation > 0) {
			char[] head = Arrays.copyOfRange(decodedData, 0, rotation);
			char[] tail = Arrays.copyOfRange(decodedData, rotation, decLength);
			int tailLength = decLength - rotation;
			System.arraycopy(tail, 0, decodedData, 0, tailLength);
			System.arraycopy(head, 0, decodedData, tailLength, rotation);
		}
		if (reverse) {
			char[] output = new char[decLength];
			for (int i=0; i<decLength; i++)
				output[i] = decodedData[decLength - i - 1];
			decodedData = output;
		}
		
		return new String(decodedData);
	}

}
