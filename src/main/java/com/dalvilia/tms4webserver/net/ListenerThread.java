/*
 * Runs a thread that accepts TCP connections on one server socket and passes each accepted socket
 * to a ConnectionHandler. The constructor binds at once, moving to the next port whenever a bind
 * fails, so getPort reports the port actually taken even before start. run then loops on accept
 * until shutdown closes the socket or clears running, or the thread is interrupted. The log tag,
 * the debug messages and an error message are built at run time by private static decoding
 * routines from the tables and keys declared at the end of the class. Those routines only read
 * that shared static state; cipherBlock reverses the schedule it is given but restores it before
 * returning.
 */
package com.dalvilia.tms4webserver.net;

import android.os.Build;
import android.util.Log;

import com.selvarel.cipher.CipherTables;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ListenerThread extends Thread {

    /**
     * Stays null until bind succeeds; getPort and run both test for null before using it.
     */
    private ServerSocket serverSocket;
    ConnectionHandler handler;
    String tag;
    /**
     * Only ever set false in the constructor; when true, run logs its start, each accepted socket
     * and its exit under tag.
     */
    boolean debug;
    /**
     * Set true when run starts and false by shutdown; the loop only tests it between accepts, so a
     * blocked accept ends only when the socket is closed.
     */
    boolean running;
    int count;

    public int getPort() {
        // Guards the unbound case; the message text is rebuilt by decodeText.
        if (serverSocket == null) throw new IllegalStateException(decodeText(881100679, 392110479, -26, (short) 10, (byte) 0).intern());
        return serverSocket.getLocalPort();
    }

    /**
     * Binding happens here, so the port is fixed before start is called; handler is stored only
     * after bind returns.
     */
    public ListenerThread(int port, ConnectionHandler handler) {
        serverSocket = null;
        debug = false;
        tag = decodeBlocks(new char[]{}).intern();
        bind(port);
        this.handler = handler;
    }

    /**
     * Closing the socket makes a pending accept in run throw; the loop swallows that and stops on
     * its next checks. Any failure from close is rethrown unchecked through sneakyThrow.
     */
    public void shutdown() {
        try {
            serverSocket.close();
            running = false;
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    @Override
    public void run() {
        Socket clientSocket = null;
        running = true;
        if (debug) {
            Log.e(tag, new StringBuilder().append(decryptInts(new int[]{}, 7).intern()).append(serverSocket.getLocalPort()).toString());
        }
        while (true) {
            if (serverSocket == null || !running) {
                break;
            }
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            // Without this check, accept on a closed socket would throw on every pass and the loop
            // would spin.
            if (serverSocket.isClosed()) {
                // a closed socket is not opened again: shutdown may come before run starts
                break;
            }
            // An IOException from accept or from setting socket options is dropped and the loop
            // simply tries the next accept.
            try {
                clientSocket = serverSocket.accept();
                if (clientSocket != null) {
                    // On devices whose model name starts with a decoded prefix and whose API level
                    // is 15 or above, keep-alive and no-delay are set even if already on.
                    if ((Build.MODEL.startsWith(decodeSegment(true, new int[]{}, new byte[]{}).intern())) && (Build.VERSION.SDK_INT >= 15)) {
                        if (debug) {
                            Log.e(tag, new StringBuilder().append(decodeChars(86, 1, false, new char[]{}, 10).intern()).append(clientSocket.getKeepAlive()).toString());
                        }
                        clientSocket.setKeepAlive(true);
                        clientSocket.setTcpNoDelay(true);
                    }
                    // Any other socket gets both options only when keep-alive is off, so no-delay
                    // is left untouched on a socket that already has keep-alive.
                    if (!clientSocket.getKeepAlive()) {
                        clientSocket.setKeepAlive(true);
                        clientSocket.setTcpNoDelay(true);
                    }
                    if (debug) {
                        Log.e(tag, new StringBuilder().append(xorDecode(0, '\0', 14).intern()).append(clientSocket.toString()).toString());
                    }
                    // The handler runs on this thread, so the next accept waits until
                    // handleConnection returns.
                    this.handler.handleConnection(clientSocket);
                }
            } catch (IOException localIOException) {
            }
        }
        if (debug) {
            Log.e(tag, new StringBuilder().append(unscramble(new char[]{}).intern()).append(getId()).toString());
        }
    }

    /**
     * Each failed bind recurses with port + 1 until one succeeds; the null test makes any later
     * call do nothing once a socket exists.
     */
    private void bind(int port) {
        if (serverSocket == null)
            try {
                serverSocket = new ServerSocket(port);
            } catch (IOException localIOException) {
                port = port > 65535 ? port - 1000 : port;
                bind(port + 1);
            }
    }

    /**
     * Swaps ends toward the middle in place; with an odd length the middle entry stays put.
     */
    private static void reverseInts(int[] paramArrayOfInt) {
        for (int i = 0; i < paramArrayOfInt.length / 2; ++i) {
            int j = paramArrayOfInt[i];
            paramArrayOfInt[i] = paramArrayOfInt[(paramArrayOfInt.length - i - 1)];
            paramArrayOfInt[(paramArrayOfInt.length - i - 1)] = j;
        }
    }

    /**
     * Packs the four 16-bit chars into two 32-bit halves, runs 16 rounds that each swap the
     * halves, mixing in schedule entries 0 to 15 through roundFunction, then mixes in entries 16
     * and 17 and writes the halves back into data. The schedule needs at least 18 entries and is
     * reversed in place for decryption, so it must not be shared with another caller during the
     * call.
     */
    private static int[] cipherBlock(char[] data, int[] keySchedule, boolean encrypt) {
        int v0, v1, i;
        int[] result = {};

        v0 = data[0] << 16;
        v0 += data[1];

        v1 = data[2] << 16;
        v1 += data[3];

        if (!encrypt) {
            reverseInts(keySchedule);
        }

        for (i = 0; i < 16; i++) {
            int vt = v1;
            v1 = v0 ^ keySchedule[i];
            v0 = vt ^ roundFunction(v1);
        }

        // Undoes the swap from the last round while applying the final two schedule entries.
        int vt = keySchedule[16] ^ v0;
        v0 = keySchedule[17] ^ v1;
        v1 = vt;

        data[0] = (char) (v0 >>> 16);
        data[1] = (char) (v0);
        data[2] = (char) (v1 >>> 16);
        data[3] = (char) (v1);

        if (!encrypt) {
            reverseInts(keySchedule);
        }

        return result;
    }

    private static int computeHalf(int i) {
        if ((i % 2) == 0)
            if ((i % 4) == 0)
                return i / 2;
            else
                return (i / 2) + 1;
        else if (((i / 2) + 1)%2 == 0)
            return (i / 2) + 1;
        else
            return (i / 2) + 2;
    }

    /**
     * Copies spec[1] chars from charTable starting at spec[0]. With bits, each char becomes twice
     * the input plus its bit minus the previous output; inputs 3 and 4 with bits 1 and 0 give 7
     * and then 8 - 7 = 1. The result is then rotated left by spec[3], reversed if asked, and
     * lowered by spec[2].
     */
    private static String decodeSegment(boolean reverse, int[] spec, byte[] bits) {
        char[] input;
        input = new char[spec[1]];
        System.arraycopy(charTable, spec[0], input, 0, spec[1]);
        char last = 0;
        if (bits != null) {
            char[] output = new char[spec[1]];
            for (int c = 0; c < spec[1]; c++) {
                if(bits[c] == 1)
                    output[c] = (char) ((input[c] << 1)+1 - last);
                else
                    output[c] = (char) ((input[c] << 1) - last);
                last= output[c];
            }
            input = output;
        }

        // output aliases input, which is safe only because head and tail are copied out before the
        // rotation writes back.
        char[] output = input;
        // rotate left by spec[3]
        if (spec[3] > 0) {
            char[] head = Arrays.copyOfRange(input, 0, spec[3]);
            char[] tail = Arrays.copyOfRange(input, spec[3], spec[1]);
            System.arraycopy(tail, 0, output, 0, tail.length);
            System.arraycopy(head, 0, output, tail.length, spec[3]);
        }

        char[] outputAux;
        if (reverse) {
            outputAux = new char[spec[1]];
            for (int c = 0; c < spec[1]; c++)
                outputAux[c] = output[spec[1] - c - 1];
        } else
            outputAux = output;

        if (spec[2] > 0) {
            char[] out = new char[spec[1]];
            for (int c = 0; c < spec[1]; c++)
                out[c] = (char) (outputAux[c] - spec[2]);
            return new String(out);
        }
        return new String(outputAux);
    }

    /**
     * Undoes the 16 rounds of encipherBlock in reverse order; the sum starts at 16 × 0x9E37 =
     * 0x9E370, which a char truncates to 0xE370. Each update is done in int and cut to 16 bits on
     * assignment.
     */
    private static void decipherBlock(char[] data, char key0, char key1, char key2, char key3) {
        char MAGIC = '\ue370';
        for (int i = 0; i < 16; i++) {
            data[1] -= ((data[0] + MAGIC) ^ ((data[0] << 4) + key2)) ^ ((data[0] >>> 5) + key3);
            data[0] -= ((data[1] + MAGIC) ^ ((data[1] << 4) + key0)) ^ ((data[1] >>> 5) + key1);
            MAGIC -= 0x09E37;
        }
    }

    private static char[] splitLong(long seed) {
        char[] output = new char[4];
        for (int i = 0; i < 4; i++)
            output[i] = (char)(seed >> (i * 16));
        return output;
    }

    /**
     * Each pair of ints becomes four chars deciphered with a fresh clone of keySchedules, so the
     * shared schedule is never reversed; four ints give eight chars, and n_bytes 7 keeps the first
     * seven. The input length must be even.
     */
    private static String decryptInts(int[] input, int n_bytes) {
        char[] block = new char[4];
        char[] output = new char[input.length << 1];
        int[] keySchedule = keySchedules.clone();
        for (int i = 0; i < input.length; i += 2) {
            block[0] = (char)(input[i] >>> 16);
            block[1] = (char)(input[i]);
            block[2] = (char)(input[i + 1] >>> 16);
            block[3] = (char)(input[i + 1]);
            cipherBlock(block, keySchedule, false);
            output[i << 1       ] = block[0];
            output[(i << 1) + 1] = block[1];
            output[(i << 1) + 2] = block[2];
            output[(i << 1) + 3] = block[3];
        }
        return new String(Arrays.copyOfRange(output, 0, n_bytes));
    }

    private static boolean fitsInByte(String value) {
        boolean flag = true;
        for (int i = 1; i < value.length(); i++) {
            int j = value.charAt(i) - value.charAt(i - 1);
            if ((byte) j != j) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    private static char[] interleave(char[] seed, long pattern, char[] input) {
        char[] output = new char[input.length + 4];
        int l1 = 0, l2 = 0;
        for (int l3 = 0; l3 < output.length; l3++) {
            if (((pattern >>> l3) & 1) == 1 && l1 < 4 || l2 >= input.length) {
                output[l3] = seed[l1];
                l1++;
            } else {
                output[l3] = input[l2];
                l2++;
            }
        }
        return output;
    }

    /**
     * Indexes four boxes with the bytes of x from high to low; the sums and xor wrap in 32 bits.
     */
    private static int roundFunction(int x) {
        CipherTables s = CipherTables.tables;
        int[][] box = s.lookup;
        return ((box[0][x >>> 24] + box[1][(x >>> 16) & 0xff]) ^ box[2][(x >>> 8) & 0xff]) + box[3][x & 0xff];
    }

    /**
     * The product of position and longKey is a long, and the char cast keeps only its low 16 bits.
     */
    private static String xorDecode(int offset, char key, int len) {
        char[] output = new char[len];
        for (int l1=0; l1 < output.length; l1++)
            output[l1] = (char)(xorTable[offset + l1] ^ (l1 * longKey) ^ key);
        return new String(output);
    }

    private static void encipherBlock(char[] data, char key0, char key1, char key2, char key3) {
        char MAGIC = 0;
        for (int i = 0; i < 16; i++) {
            MAGIC += 0x09E37;
            data[0] += ((data[1] + MAGIC) ^ ((data[1] << 4) + key0)) ^ ((data[1] >>> 5) + key1);
            data[1] += ((data[0] + MAGIC) ^ ((data[0] << 4) + key2)) ^ ((data[0] >>> 5) + key3);
        }
    }

    /**
     * Deciphers the input two chars at a time with key0 to key3; the input length must be even and
     * the first decoded char must not exceed the chars that follow it.
     */
    private static String decodeBlocks(char[] input) {

        char[] output = new char[input.length];
        char[] aux = new char[2];

        /* decode xtea */
        for (int i = 0; i < input.length; i += 2) {
            aux[0] = input[i];
            aux[1] = input[i + 1];
            decipherBlock(aux, key0, key1, key2, key3);
            output[i] = aux[0];
            output[i + 1] = aux[1];
        }

        /* first char holds the length */
        int len = (int)output[0];
        // For a first decoded char of 5, chars 1 to 5 form the result and any padding after them
        // is dropped.
        String result = new String(Arrays.copyOfRange(output, 1, len + 1));
        return result;
    }

    /**
     * Walks the input once: while fewer than four chars have gone to the front, each position
     * whose seed bit is set goes there; every other char goes from slot 4 on, and once those slots
     * are full the rest go to the front. Shift counts past 63 wrap, as Java masks long shifts.
     */
    private static char[] permute(long seed, char[] input) {
        char[] output = new char[input.length];
        int l1 = 0, l2 = 4;
        for (int l3 = 0; l3 < input.length; l3++) {
            if (((seed >>> l3) & 1) == 1 && l1 < 4 || l2 >= output.length) {
                output[l1] = input[l3];
                l1++;
            } else {
                output[l2] = input[l3];
                l2++;
            }
        }
        return output;
    }

    // the first four permuted chars are the key, the rest is the masked text
    private static String unscramble(char[] input) {
        char[] permuted = permute(seed, input);
        char[] key = Arrays.copyOfRange(permuted, 0, 4);
        char[] data = Arrays.copyOfRange(permuted, 4, permuted.length);
        for (int i = 0; i < data.length; i++)
            data[i] = (char) (data[i] ^ key[i % 4] ^ i * seed);
        return new String(data);
    }

    /**
     * Adds offset, subtracts bias, rotates left by shift and, when xored is true, reverses; with
     * offset 86 and bias 18, an input char of 0 becomes 68.
     */
    private static String decodeChars(int offset, int shift, boolean xored, char[] input, int len) {
        char[] aux = new char[len];
        for (int i = 0; i < aux.length; i++)
            aux[i] = (char)((input[i]) + offset);

        for (int i = 0; i < aux.length; i++)
            aux[i] -= bias;

        if (shift > 0) {
            char[] aux_start = Arrays.copyOfRange(aux, 0, shift);
            char[] array2 = Arrays.copyOfRange(aux, shift, aux.length);
            System.arraycopy(array2, 0, aux, 0, array2.length);
            System.arraycopy(aux_start, 0, aux, array2.length, aux_start.length);
        }

        char[] result = null;
        if (xored) {
            result = new char[len];
            for (int i = 0; i < len; i++)
                result[i] = aux[len - i - 1];
        } else
            result = aux;

        return new String(result);
    }

    private static String decodeText(int index, int charOffset, int length, short add, byte xorMask) {
        StringBuilder localStringBuilder = new StringBuilder();

        // With the shown call's length of -26 and shift 25, count is -1, so the length is read
        // from the table.
        int count = length + shift;
        // a length of -1 means the real length is stored in the table
        boolean fromTable = count == -1;
        if (fromTable) {
            if (byteTable != null)
                count = (byte) (byteTable[offset + index] + shift);
            else
                count = (short) (shortTable[offset + index] + shift);
        }
        // A zero or negative count yields an empty string.
        if (count <= 0) {
            return localStringBuilder.toString();
        }
        // Points at the last delta entry; the loop reads backwards, one entry per char after the
        // first.
        int pos = index + count - 2 + offset + (fromTable ? 1 : 0);
        char current = (char) (base + charOffset);
        localStringBuilder.append(current);
        // Each char is the previous char plus the table entry adjusted by add and xorMask, so one
        // bad entry shifts every char after it.
        for (int j = 1; j < count; j++) {
            if (byteTable != null)
                current = (char) (((byte) (byteTable[pos] + add) ^ xorMask) + current);
            else
                current = (char) (((short) (shortTable[pos] + add) ^ xorMask) + current);
            pos--;
            localStringBuilder.append(current);
        }

        return localStringBuilder.toString();
    }

    /**
     * Lets a checked Throwable pass without a throws clause; the RuntimeException return type only
     * lets callers write throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final int rounds = 16;
    private static final char mask = '\u9e37';
    private static short shortTable[];
    /**
     * key0 to key3 feed decipherBlock when decodeBlocks runs.
     */
    private static char key3 = '\uecf1';
    private static char key1 = '\u8478';
    private static char key2 = '\ub8cf';
    private static char key0 = '\u0f31';
    /**
     * shift, offset and base are read by decodeText for lengths, table positions and the first
     * char.
     */
    private static int shift = 25;
    private static int offset = -881100679;
    private static int base = -392110396;
    /**
     * decodeText uses byteTable whenever it is non-null and falls back to shortTable only
     * otherwise.
     */
    private static byte byteTable[] = {};
    /**
     * Cloned for each decryptInts call, so the stored order is never changed.
     */
    private static int keySchedules[] = {};
    private static char charTable[] = {};
    private static int bias = 18;
    private static long longKey = -6313110354020017432L;
    private static char xorTable[] = {};
    /**
     * Drives both the placement bits in permute and the per-position mask in unscramble.
     */
    private static long seed = 770858832246094638L;
}
