/*
 * Exposes a native library through static native methods that create and close contexts, read
 * policies, open, read, write and seek file handles, and encrypt or re-encrypt files, reporting
 * results as the int status codes declared below. A static initializer loads the library under a
 * name produced at runtime by decryptString; if loading fails, it logs the UnsatisfiedLinkError
 * with a tag from decryptChars and a message from decodeBlocks. The three decoders read the shared
 * static tables alphabet, cipherKey, mixConstant, encryptedChars and roundKeys, which the
 * initializer sets before any decoding. cursor and shadowCursor are counters that the decoders
 * update but that never affect what they return.
 */
package com.dalvilia.tms4encrypt;

import android.util.Log;

import com.selvarel.cipher.CipherTables;

import java.util.Arrays;

public class TMS4Encrypt {
    /**
     * Counter that stays within 0..127 because every update is taken % 128 of a nonnegative sum;
     * it is read only to compute further counter values.
     */
    private static int cursor;

    private static int shadowCursor;

    /**
     * Grid read row-major by decryptString, where the character at row r and column c sits at
     * index r * cipherKey + c.
     */
    private static char[] alphabet;

    /**
     * Source characters for decryptChars, which reads indices offset through offset + length - 1.
     */
    private static char[] encryptedChars;

    /**
     * Subkeys for cipherBlock: keys[0..15] are used one per round and keys[16] and keys[17] in the
     * output step, so at least 18 entries are required.
     */
    private static int[] roundKeys;

    /**
     * Multiplied by the character index in decryptChars; after the cast to char, only the low 16
     * bits of each product matter.
     */
    private static long mixConstant;

    /**
     * Grid width for decryptString, used as the divisor in quotient and remainder.
     */
    private static char cipherKey;

    static {
        // Assigned before the try block so the library-name decode and the error-log decoders both
        // read these values.
        alphabet = new char[] {};
        cipherKey = '\004';
        mixConstant = 1487128565658129114L;
        encryptedChars = new char[] {};
        roundKeys = new int[] {};
        try {
            cursor = 0;
            shadowCursor = 1;
            // If loading fails, control goes to the catch block, so class initialization still
            // completes, but any native method called later throws UnsatisfiedLinkError.
            System.loadLibrary(decryptString(new char[] {}, 11, (byte) 18).intern());
        } catch (UnsatisfiedLinkError e) {
            // The tag is 16 chars decoded from encryptedChars starting at 0; the message is 24
            // decoded block chars followed by the error text.
            Log.e(decryptChars(0, '\u9f33', 16).intern(), decodeBlocks(new int[] {}, 24).intern() + e.toString());
        }
    }

    /**
     * Static initializers run in source order, so this second decode, with the same arguments as
     * the library load, runs after the tables and counters above are set.
     */
    static String libraryName = decryptString(new char[] {}, 11, (byte) 18).intern();

    /**
     * Status codes; zero means success. These fields are public and not final, so they are not
     * compile-time constants.
     */
    public static int TMS4E_OK = 0;
    public static int TMS4E_INVALID_HINT = 1;
    public static int TMS4E_SOURCE_OPEN_FAIL = 2;
    public static int TMS4E_READ_FAIL = 3;
    public static int TMS4E_DESTINATION_ALREADY_EXIST = 4;
    public static int TMS4E_DESTINATION_OPEN_FAIL = 5;
    public static int TMS4E_ALLOCATE_MEMORY_FAIL = 6;
    public static int TMS4E_INVALID_MEDIASHELL4_EXTENSION = 7;
    public static int TMS4E_INVALID_MEDIASHELL4_FORMAT = 8;
    public static int TMS4E_INVALID_FILE_HANDLE = 9;
    public static int TMS4E_STAT_FAIL = 10;
    public static int TMS4E_INVALID_IMEI = 11;
    public static int TMS4E_INVALID_MAC_ADDRESS = 12;
    public static int TMS4E_INVALID_AUTH_URL = 13;
    public static int TMS4E_INTERNET_ACCESS_FAIL = 14;
    public static int TMS4E_GET_SYSTEM_INFO_FAIL = 15;
    public static int TMS4E_PERIOD_ERROR = 16;
    public static int TMS4E_POLICY_LIFE_TIME_EXPIRED = 17;
    public static int TMS4E_POLICY_LIFE_COUNT_EXPIRED = 18;
    public static int TMS4E_PROGRAM_PERIOD_END = 19;
    public static int TMS4E_ALREADY_BIND_TO_MOBILE = 20;
    public static int TMS4E_TMS4WEBSERVER_INIT_FAIL = 21;
    public static int TMS4E_DALVILIA_CERTIFICATION_FAIL = 22;
    public static int TMS4E_NO_BIND_TO_MOBILE = 23;
    public static int TMS4E_FOOTER_OPEN_FAIL = 24;
    public static int TMS4E_FOOTER_READ_FAIL = 25;
    public static int TMS4E_FOOTER_DCRYPT_FAIL = 26;
    public static int TMS4E_FILE_RENAME_FAIL = 27;
    public static int TMS4E_INVALID_CEK_IN_FOOTER = 28;
    public static int GET_NTP_TIME_FAIL = 101;
    public static int TMS4E_INVALID_DEVICE_MODEL = 102;
    public static int TMS4E_INVALID_SDCARD_SERIAL = 103;
    public static int TMS4E_INVALID_OWN_PACKAGE_NAME = 104;
    public static int TMS4_CIPHER_ID_AES = 1;
    public static int TMS4_CIPHER_ID_ARIA = 12;
    public static int TMS4_POLICY_TYPE_TIME = 258;
    public static int TMS4_POLICY_TYPE_COUNT = 260;

    public static native int TMS4EInitInstance(String path);

    public static native int TMS4ECreateContext(byte[] data, long size, int[] outContext);

    public static native String TMS4EGetUserId(int context);

    public static native String TMS4EGetWatermark(int context);

    public static native String TMS4EGetUrl(int context);

    public static native int TMS4EGetServiceLevel(int context);

    public static native int TMS4EGetPolicyType(int context);

    public static native int TMS4EGetPolicyCount(int context);

    public static native int TMS4EGetEndTime(int context);

    public static native int TMS4EEncryptContext(byte[] data, int length, long offset, int context);

    public static native int TMS4ECloseContext(int context);

    public static native int TMS4EReadPolicy(String path, String key, String id, int option, int[] outContext);

    public static native int TMS4EReadPolicyEx(String path, String key, String id, int option, int[] outContext);

    public static native int TMS4EReadPolicyExEx(String path, String key, int[] outContext);

    public static native int TMS4EReadPolicyClose(int context);

    public static native int TMS4EGetResumeFileSize(String path);

    public static native int TMS4ECreateContextEx(byte[] data, long size, String key, String id, long offset, int[] outContext);

    public static native int TMS4EGetRemainingTime(String path, int option, String key, String id, int flags);

    public static native int TMS4ECreateFile(String path, int[] outHandle);

    public static native int TMS4EWriteFile(byte[] data, int length, int handle);

    public static native int TMS4ECloseFile(int handle);

    public static native int TMS4EOpenFile(int context, int[] outHandle);

    public static native int TMS4EReadFile(byte[] buffer, int length, int handle);

    public static native long TMS4ESeekFile(int handle, long offset, int origin);

    public static native long TMS4ETellFile(int handle);

    public static native int TMS4ECheckPosWriteFile(byte[] data, int length, int[] position, int handle);

    public static native int TMS4ECloseHandle(int handle);

    public static native int TMS4ECheckKeyWriteFile(byte[] data, int length, int handle);

    public static native int TMS4EFileEncrypt(String source, int cipherId, String target, String userId, String url, String watermark, String info, int policyType, int policyValue, int serviceLevel, int option);

    public static native int TMS4ERecrypt(String source, int cipherId, String target, String userId, String url, String watermark, String info, int policyType, int policyValue, int serviceLevel, int option);

    public static native int TMS4EPolicyRecrypt(String source, String target, String key, int policyType, boolean timeEnabled, int timeValue, boolean countEnabled, int countValue, int option);

    public static native int TMS4EMakeFooter(int handle, int cipherId, String userId, String url, String watermark, String key, String info, int policyType, int policyValue, int serviceLevel, int option);

    /**
     * Each output char is encryptedChars[offset + j] ^ (j * mixConstant) ^ mask, truncated to 16
     * bits. For j = 0 the product is 0, so the first char is just encryptedChars[offset] ^ mask.
     */
    private static String decryptChars(int offset, char mask, int length) {
        char[] result = new char[length];
        for (int j = 0; j < length; j++) {
            result[j] = (char) (int) (encryptedChars[offset + j] ^ j * mixConstant ^ mask);
            // Only scrambles the shared counters; the output does not depend on them.
            shadowCursor = (cursor + 73) % 128;
        }
        return new String(result);
    }

    /**
     * Column of x on a grid of width p; for nonnegative x, x == quotient(x, p) * p + remainder(x,
     * p).
     */
    private static int remainder(int x, int p) {
        return x % p;
    }

    /**
     * Decodes character pairs on a grid of width {@code cipherKey}: equal characters are only shifted,
     * pairs in one column move up a row, pairs in one row move left a column, otherwise the columns swap.
     * An odd last character is only shifted.
     */
    private static String decryptString(char[] ascii, int length, byte shift) {
        char[] table = alphabet;
        char width = cipherKey;
        char[] result = new char[length];
        // An odd length decodes the last char alone and shortens the pair loop by one. For
        // example, length 11 processes pairs 0..9 and sets index 10 here.
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (ascii[length] - shift);
        }
        if (length > 1) {
            int j = 0;
            while (j < length) {
                char c1 = ascii[j];
                char c2 = ascii[j + 1];
                boolean countStep = true;
                if (c1 == c2) {
                    result[j] = (char) (c1 - shift);
                    result[j + 1] = (char) (c2 - shift);
                } else {
                    // Grid position of each char; with width 4, char code 9 lies at row 2, column
                    // 1.
                    int row1 = quotient(c1, width);
                    int col1 = remainder(c1, width);
                    int row2 = quotient(c2, width);
                    int col2 = remainder(c2, width);
                    if (col1 == col2) {
                        cursor = (shadowCursor + 77) % 128;
                        // Same column: each char becomes the one a row above, wrapping from row 0
                        // to row width - 1.
                        int up1 = previousIndex(row1, width);
                        int up2 = previousIndex(row2, width);
                        result[j] = table[multiplyAdd(up1, col1, width)];
                        result[j + 1] = table[multiplyAdd(up2, col2, width)];
                    } else if (row1 == row2) {
                        shadowCursor = (cursor + 11) % 128;
                        // Same row: each char becomes the one a column to the left, wrapping from
                        // column 0 to column width - 1.
                        int left1 = previousIndex(col1, width);
                        int left2 = previousIndex(col2, width);
                        result[j] = table[multiplyAdd(row1, left1, width)];
                        result[j + 1] = table[multiplyAdd(row2, left2, width)];
                    } else {
                        // Rectangle case: each char keeps its row and takes the other char's
                        // column.
                        result[j] = table[multiplyAdd(row1, col2, width)];
                        result[j + 1] = table[multiplyAdd(row2, col1, width)];
                        int step = cursor + 107;
                        shadowCursor = step % 128;
                        countStep = step % 2 != 0;
                    }
                }
                j += 2;
                if (countStep) {
                    cursor = (shadowCursor + 87) % 128;
                }
            }
        }
        return new String(result);
    }

    private static int quotient(int x, int p) {
        return x / p;
    }

    /**
     * Steps back by one with wraparound; for p = 4, 0 gives 3 and 2 gives 1. Adding p first keeps
     * the left operand of % nonnegative.
     */
    private static int previousIndex(int x, int p) {
        return (x + p - 1) % p;
    }

    /**
     * For nonnegative i this yields 2 * ceil(i / 4): 0 gives 0, 1 through 4 give 2, and 5 through
     * 8 give 4.
     */
    private static int transformIndex(int i) {
        return i % 2 == 0 ? i % 4 == 0 ? i / 2 : i / 2 + 1 : (i / 2 + 1) % 2 == 0 ? i / 2 + 1 : i / 2 + 2;
    }

    /**
     * Steps forward by one with wraparound; for p = 4, 3 gives 0.
     */
    private static int nextIndex(int x, int p) {
        return (x + 1) % p;
    }

    /**
     * Row-major index: row 2, column 1 on a width-4 grid gives 2 * 4 + 1 = 9.
     */
    private static int multiplyAdd(int a, int b, int c) {
        return a * c + b;
    }

    // Round function: mixes the four bytes of the half-block through the four lookup tables.
    private static int CipherF(int value) {
        CipherTables tables = CipherTables.tables;
        // + binds tighter than ^, so lookup[0] + lookup[1] is summed first and then XORed with
        // lookup[2]; all sums wrap in 32-bit int. value >>> 24 already lies in 0..255 and needs no
        // mask.
        int mixed = tables.lookup[0][value >>> 24] + tables.lookup[1][value >>> 16 & 0xff] ^ tables.lookup[2][value >>> 8 & 0xff];
        return tables.lookup[3][value & 0xff] + mixed;
    }

    // 16-round Feistel network on a block of four chars; the key schedule is reversed for decryption.
    private static int[] cipherBlock(char[] block, int[] keys, boolean encrypt) {
        // block[0] and block[1] form the high and low halves of left, block[2] and block[3] those
        // of right.
        int high = block[0] << 16;
        int left = block[1] + high;
        int right = (block[2] << 16) + block[3];
        if (!encrypt) {
            // Reversing in place makes keys[i] hold the original keys[17 - i], so decryption
            // applies the subkeys in opposite order.
            reverseArray(keys);
        }
        int round = 0;
        while (round < 16) {
            // Each round XORs left with the round key, feeds the result through CipherF into the
            // new left, and moves the XORed value into right.
            int mixed = left ^ keys[round];
            left = right ^ CipherF(mixed);
            round++;
            right = mixed;
        }
        // The halves come out swapped, each XORed with one of the two final subkeys.
        int outRight = keys[16] ^ left;
        int outLeft = right ^ keys[17];
        int[] output = {outLeft, outRight};
        // The result is written back into block as four chars and also returned as two ints.
        block[0] = (char) (outLeft >>> 16);
        block[1] = (char) outLeft;
        block[2] = (char) (outRight >>> 16);
        block[3] = (char) outRight;
        if (!encrypt) {
            // Restores the caller's key order, so one key array can be reused for every block.
            reverseArray(keys);
        }
        return output;
    }

    /**
     * Decrypts data two ints at a time, each int supplying a high and a low char, and keeps the
     * first length chars. data.length must be even, and length at most 2 * data.length; for
     * example, 24 chars need 12 ints, which is 6 blocks.
     */
    private static String decodeBlocks(int[] data, int length) {
        char[] buffer = new char[4];
        char[] result = new char[data.length << 1];
        // Works on a copy, so the shared roundKeys array is never changed, even while cipherBlock
        // has it reversed.
        int[] keys = roundKeys.clone();
        int step = shadowCursor + 87;
        cursor = step % 128;
        // Only scrambles the shared counters; the output does not depend on them.
        boolean skipStep = step % 2 != 0;
        for (int j = 0; j < data.length; j += 2) {
            if (skipStep) {
                skipStep = false;
            } else {
                cursor = (shadowCursor + 43) % 128;
            }
            buffer[0] = (char) (data[j] >>> 16);
            buffer[1] = (char) data[j];
            buffer[2] = (char) (data[j + 1] >>> 16);
            buffer[3] = (char) data[j + 1];
            cipherBlock(buffer, keys, false);
            // Ints j and j + 1 decode into result[2j] through result[2j + 3].
            result[j << 1] = buffer[0];
            result[(j << 1) + 1] = buffer[1];
            result[(j << 1) + 2] = buffer[2];
            result[(j << 1) + 3] = buffer[3];
        }
        return new String(Arrays.copyOfRange(result, 0, length));
    }

    /**
     * Swaps elements from both ends toward the middle; an odd-length array keeps its middle
     * element, and arrays of length 0 or 1 stay unchanged.
     */
    private static void reverseArray(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
    }
}
