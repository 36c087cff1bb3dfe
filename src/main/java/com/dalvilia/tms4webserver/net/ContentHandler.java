/*
 * Base class for handlers that serve the content at one URL, keeping the URL, a timeout, a file
 * handle and an optional worker thread, while subclasses supply writeTo, progress and status. stop
 * and shutdown act on that worker, and getMimeType takes the type from the URL's extension through
 * Android's MimeTypeMap when the URL ends with a set suffix. Text the class needs is built at run
 * time by private static decoders working from static char tables: pairwise block decryption, XOR
 * with a position-scaled seed, reverse table lookup, and a difference-decoding, rotating and
 * reversing pass.
 */
package com.dalvilia.tms4webserver.net;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

public abstract class ContentHandler {
    private static final char keyA = 40503;
    private static char keyB = 20595;
    private static char keyC = 44547;
    private static char keyD = 30582;
    private static char keyE = 38485;
    private static boolean useTable = true;
    private static char[] byteTable = {};
    private static boolean useByteTable = true;
    private static int tableShift = 199;
    private static long hashSeed = -4265027899060102222L;
    private static char[] charTable = {};
    private static char[] sourceTable = {};
    private static int rotation = 0;
    private static int counter = 1;
    private static final int rounds = 16;

    public int state;

    /**
     * Zero means no handle has been set; getFileHandle throws in that case rather than return it.
     */
    protected int fileHandle;
    /**
     * Null when no background writer exists, so stop does nothing.
     */
    protected StreamWriterThread worker = null;

    protected int footerSize = 1852;

    protected String url;

    protected int timeout;

    public ContentHandler(String url) {
        this.url = url;
        Log.e(decodeBlocks(new char[] {}).intern(),
                decodeBlocks(new char[] {}).intern());
    }

    /**
     * Runs 16 rounds that mix each half of the two-char block with shifted copies of the other
     * half, the four keys and a running sum, all in 16-bit char arithmetic, so every sum wraps
     * modulo 65536.
     */
    private static void encryptBlock(char[] v, char k0, char k1, char k2,
            char k3) {
        char sum = 0, delta = 40503;
        for (int i = 0; i < rounds; i++) {
            sum += delta;
            v[0] += ((v[1] << 4) + k0) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k1);
            v[1] += ((v[0] << 4) + k2) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k3);
        }
    }

    /**
     * Takes params[1] chars from params[0] of the source table, undoes the
     * flag-driven difference coding, rotates left by params[3], optionally
     * reverses and finally subtracts params[2] from every char.
     */
    private static String decodeChars(boolean reverse, int[] params,
            byte[] flags) {
        // The rotation happens after difference decoding and before reversal; for example, source
        // {3,5} with flags {1,0} decodes to {7,3}, because 3*2+1-0 is 7 and 5*2-7 is 3.
        int offset = params[0];
        int length = params[1];
        int subtrahend = params[2];
        int rotate = params[3];
        char[] source = new char[length];
        System.arraycopy(sourceTable, offset, source, 0, length);

        char[] decoded;
        if (flags != null) {
            decoded = new char[length];
            char previous = 0;
            for (int i = 0; i < length; i++) {
                rotation = (counter + 23) % 128;
                if (flags[i] == 1) {
                    decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((source[i] << 1) - previous);
                    counter = (rotation + 121) % 128;
                }
                previous = decoded[i];
            }
        } else {
            decoded = source;
        }

        // Left rotation by rotate places: with rotate 1, the chars "abc" become "bca".
        if (rotate > 0) {
            char[] head = Arrays.copyOfRange(decoded, 0, rotate);
            char[] tail = Arrays.copyOfRange(decoded, rotate, length);
            int tailLength = length - rotate;
            System.arraycopy(tail, 0, decoded, 0, tailLength);
            System.arraycopy(head, 0, decoded, tailLength, rotate);
            counter = (rotation + 11) % 128;
        }

        char[] result;
        if (reverse) {
            result = new char[length];
            counter = (rotation + 59) % 128;
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
                counter = (rotation + 121) % 128;
            }
            counter = (rotation + 99) % 128;
        } else {
            result = decoded;
        }

        if (subtrahend > 0) {
            rotation = (counter + 13) % 128;
            for (int i = 0; i < length; i++) {
                rotation = (counter + 33) % 128;
                result[i] -= subtrahend;
                rotation = (counter + 45) % 128;
            }
        }
        return new String(result);
    }

    private static void decryptBlock(char[] v, char k0, char k1, char k2,
            char k3) {
        // The starting sum 58224 is 16 times 40503 wrapped to 16 bits, the value encryptBlock ends
        // with, so the rounds run in reverse order and undo each step.
        char sum = 58224, delta = 40503;
        for (int i = 0; i < rounds; i++) {
            v[1] -= ((v[0] << 4) + k2) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k3);
            v[0] -= ((v[1] << 4) + k0) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k1);
            sum -= delta;
        }
    }

    // Decrypts the input pairwise; the first decrypted char holds the length
    // of the resulting string.
    private static String decodeBlocks(char[] byteArray) {
        char[] decodedBytes = new char[byteArray.length];
        char[] v = new char[2];
        rotation = (counter + 85) % 128;
        // Reads the input two chars at a time, so its length has to be even.
        for (int i = 0; i < byteArray.length; i += 2) {
            counter = (rotation + 33) % 128;
            v[0] = byteArray[i];
            v[1] = byteArray[i + 1];
            decryptBlock(v, keyE, keyC, keyD, keyB);
            decodedBytes[i] = v[0];
            decodedBytes[i + 1] = v[1];
            rotation = (counter + 15) % 128;
        }
        // The first decrypted char gives the count of chars that follow it; the chars after that
        // count are dropped.
        int length = decodedBytes[0];
        char[] trimmedArray = Arrays.copyOfRange(decodedBytes, 1, length + 1);
        return new String(trimmedArray);
    }

    private static String decodeText(int offset, char key, int length) {
        char[] s = new char[length];
        int x1 = 0;
        while (x1 < length) {
            counter = (rotation + 99) % 128;
            // The long product is cut to its low 16 bits by the char cast; at position 0 the
            // product is zero, so the first char is just the table char XOR key.
            s[x1] = (char) (charTable[offset + x1] ^ (x1 * hashSeed) ^ key);
            x1++;
            rotation = (counter + 15) % 128;
        }
        return new String(s);
    }

    // Looks up each input value, read back to front, in the byte table.
    private static String decodeBytes(char[] chars, int[] ints, int shift,
            byte[] bytes) {
        // Of the three branches, only the first runs while useByteTable is true. Each branch reads
        // its input from the end and subtracts tableShift from the looked-up char.
        char[] table = byteTable;
        int base = tableShift;
        if (useByteTable) {
            int length = bytes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                rotation = (counter + 95) % 128;
                // Byte values are added to shift; for example, bytes {2,5} with shift 127 read
                // table[132] first and then table[129].
                result[i] = (char) (table[bytes[length - 1 - i] + shift] - base);
            }
            return new String(result);
        }
        if (!useTable) {
            int length = ints.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[ints[length - 1 - i] - shift] - base);
                counter = (rotation + 109) % 128;
            }
            return new String(result);
        }
        int length = chars.length;
        char[] result = new char[length];
        counter = (rotation + 107) % 128;
        for (int i = 0; i < length; i++) {
            result[i] = (char) (table[chars[length - 1 - i] - shift] - base);
            counter = (rotation + 125) % 128;
        }
        return new String(result);
    }

    protected String formatDate(long l) {
        return new Date(l).toString();
    }

    /**
     * Subclasses write the response body to out, starting from offset.
     */
    public abstract void writeTo(OutputStream out, HttpResponse response,
            int offset);

    public int getFileHandle() {
        if (fileHandle == 0) {
            counter = (rotation + 111) % 128;
            throw new IllegalStateException(decodeBytes(null, null, 127,
                    new byte[] {}).intern());
        }
        return fileHandle;
    }

    public abstract int getProgress();

    public abstract int getStatus();

    /**
     * Interrupts the worker thread, if there is one.
     */
    public void stop() {
        if (worker != null)
            worker.interrupt();
    }

    /**
     * Set timeout for this ContentHandler
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    /**
     * interrupt does not wait for the worker, so the status returned may be read while the worker
     * is still finishing.
     */
    public int shutdown() {
        stop();
        return getStatus();
    }

    public String getMimeType() {
        String mime;

        if (url.endsWith(decodeText(0, '\udc4e', 4).intern())) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The substring runs from 8 chars before the end to just before the last '.', so that
            // dot must lie within the last 8 chars, or substring throws; for a 20-char URL with
            // its last '.' at index 15, the text is chars 12 to 14.
            final String ext = MimeTypeMap.getFileExtensionFromUrl(
                    url.substring(url.length() - 8, url.lastIndexOf('.')));
            mime = mimeTypeMap.getMimeTypeFromExtension(ext);
        } else {
            rotation = (counter + 57) % 128;
            // URLs without the suffix get a fixed type from decodeChars and no MimeTypeMap lookup.
            mime = decodeChars(true, new int[] {}, new byte[] {}).intern();
        }

        return mime;
    }
}
