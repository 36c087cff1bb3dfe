/*
 * A stand-in for the native DRM library behind TMS4Encrypt's native methods, which cannot be had
 * here: a Robolectric shadow, enabled for the whole app in src/test/resources/robolectric.properties.
 * __staticInitializer__ stands for "the library is loaded" (and sets the class's constants, which
 * its own static initializer would have set). The natives the download job, the policy renewal and
 * the local DRM server call are computed for real with javax.crypto; the others are not part of the stand-in.
 *
 * A .MS4 file written here is
 *   the content, AES-128/CTR under a random per-file content key and counter (any offset can be
 *   read directly, for streaming), then a footer of FOOTER_SIZE (1852) bytes, the footerSize the
 *   local server's PolicyFileSource takes off the file length:
 *   "MS4F", version, hint, 16-byte salt, 12-byte nonce, sealed length, sealed policy, zeros.
 * The sealed policy is AES/GCM (the footer's head as associated data) under a key derived with
 * HMAC-SHA256 from the salt and the device ids the hint bits name (0x01 bound to the device,
 * 0x08 IMEI, 0x10 MAC; 0 bound to none). It holds the cipher id, the content key and counter,
 * the content length, the policy type, start and end time (epoch seconds), count, service level,
 * option, user id, url and watermark.
 */
package com.dalvilia.tms4encrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(TMS4Encrypt.class)
public class ShadowTMS4Encrypt {

	/** Bytes after the content; the local server's PolicyFileSource subtracts the same (footerSize). */
	static final int FOOTER_SIZE = 1852;

	static final int MAGIC = 0x4d533446; // "MS4F"
	static final int VERSION = 1;
	static final int HEAD_SIZE = 4 + 4 + 4 + 16 + 12;

	static final int HINT_DEVICE = 0x01;
	static final int HINT_IMEI = 0x08;
	static final int HINT_MAC = 0x10;

	// The stand-in's state is kept in a class of its own: Robolectric instruments this package, and
	// a static initializer of the shadow itself would clash with __staticInitializer__.
	static class State {
		static final SecureRandom random = new SecureRandom();
		static final HashMap<Integer, Object> handles = new HashMap<Integer, Object>();
		static int lastHandle = 0;
	}

	// A file being written: TMS4ECreateFile .. TMS4ECloseHandle.
	static class Writer {
		OutputStream out;
		Cipher cipher;
		byte[] key;
		byte[] iv;
		long length;
		boolean footer;
	}

	// A policy read from a footer: TMS4EReadPolicyEx .. TMS4EReadPolicyClose.
	static class Policy {
		String path;
		int cipherId;
		byte[] key;
		byte[] iv;
		long length;
		int type;
		int startTime;
		int endTime;
		int count;
		int serviceLevel;
		int option;
		String userId;
		String url;
		String watermark;
	}

	// The decrypted content being read: TMS4EOpenFile .. TMS4ECloseFile.
	static class Reader {
		Policy policy;
		RandomAccessFile file;
		long position;
	}

	@Implementation
	protected static void __staticInitializer__() {
		TMS4Encrypt.TMS4E_OK = 0;
		TMS4Encrypt.TMS4E_INVALID_HINT = 1;
		TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL = 2;
		TMS4Encrypt.TMS4E_READ_FAIL = 3;
		TMS4Encrypt.TMS4E_DESTINATION_ALREADY_EXIST = 4;
		TMS4Encrypt.TMS4E_DESTINATION_OPEN_FAIL = 5;
		TMS4Encrypt.TMS4E_ALLOCATE_MEMORY_FAIL = 6;
		TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_EXTENSION = 7;
		TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_FORMAT = 8;
		TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE = 9;
		TMS4Encrypt.TMS4E_STAT_FAIL = 10;
		TMS4Encrypt.TMS4E_INVALID_IMEI = 11;
		TMS4Encrypt.TMS4E_INVALID_MAC_ADDRESS = 12;
		TMS4Encrypt.TMS4E_INVALID_AUTH_URL = 13;
		TMS4Encrypt.TMS4E_INTERNET_ACCESS_FAIL = 14;
		TMS4Encrypt.TMS4E_GET_SYSTEM_INFO_FAIL = 15;
		TMS4Encrypt.TMS4E_PERIOD_ERROR = 16;
		TMS4Encrypt.TMS4E_POLICY_LIFE_TIME_EXPIRED = 17;
		TMS4Encrypt.TMS4E_POLICY_LIFE_COUNT_EXPIRED = 18;
		TMS4Encrypt.TMS4E_PROGRAM_PERIOD_END = 19;
		TMS4Encrypt.TMS4E_ALREADY_BIND_TO_MOBILE = 20;
		TMS4Encrypt.TMS4E_TMS4WEBSERVER_INIT_FAIL = 21;
		TMS4Encrypt.TMS4E_DALVILIA_CERTIFICATION_FAIL = 22;
		TMS4Encrypt.TMS4E_NO_BIND_TO_MOBILE = 23;
		TMS4Encrypt.TMS4E_FOOTER_OPEN_FAIL = 24;
		TMS4Encrypt.TMS4E_FOOTER_READ_FAIL = 25;
		TMS4Encrypt.TMS4E_FOOTER_DCRYPT_FAIL = 26;
		TMS4Encrypt.TMS4E_FILE_RENAME_FAIL = 27;
		TMS4Encrypt.TMS4E_INVALID_CEK_IN_FOOTER = 28;
		TMS4Encrypt.GET_NTP_TIME_FAIL = 101;
		TMS4Encrypt.TMS4E_INVALID_DEVICE_MODEL = 102;
		TMS4Encrypt.TMS4E_INVALID_SDCARD_SERIAL = 103;
		TMS4Encrypt.TMS4E_INVALID_OWN_PACKAGE_NAME = 104;
		TMS4Encrypt.TMS4_CIPHER_ID_AES = 1;
		TMS4Encrypt.TMS4_CIPHER_ID_ARIA = 12;
		TMS4Encrypt.TMS4_POLICY_TYPE_TIME = 258;
		TMS4Encrypt.TMS4_POLICY_TYPE_COUNT = 260;
	}

	// ---- writing (MoonDownloadService) ----

	/** Starts path (a .MS4 name; replaced if present) with a new content key; the handle goes to outHandle[0]. */
	@Implementation
	protected static int TMS4ECreateFile(String path, int[] outHandle) {
		if (path == null || !path.toUpperCase(Locale.US).endsWith(".MS4"))
			return TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_EXTENSION;
		Writer w = new Writer();
		w.key = randomBytes(16);
		w.iv = randomBytes(16);
		try {
			w.cipher = contentCipher(Cipher.ENCRYPT_MODE, w.key, w.iv, 0);
		} catch (GeneralSecurityException e) {
			return TMS4Encrypt.TMS4E_ALLOCATE_MEMORY_FAIL;
		}
		try {
			w.out = new BufferedOutputStream(new FileOutputStream(path));
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_DESTINATION_OPEN_FAIL;
		}
		outHandle[0] = put(w);
		return TMS4Encrypt.TMS4E_OK;
	}

	/** Encrypts and appends length bytes; returns the bytes written, 0 when nothing could be. */
	@Implementation
	protected static int TMS4EWriteFile(byte[] data, int length, int handle) {
		Object o = get(handle);
		if (!(o instanceof Writer) || data == null || length <= 0 || length > data.length)
			return 0;
		Writer w = (Writer) o;
		if (w.footer)
			return 0;
		try {
			w.out.write(w.cipher.update(data, 0, length));
		} catch (IOException e) {
			return 0;
		}
		w.length += length;
		return length;
	}

	/**
	 * Seals the policy into the footer and appends it. As MoonDownloadService calls it: hint bits,
	 * IMEI, MAC, user id, url, watermark, start time (epoch seconds), period in days, service
	 * level, option. The policy is a time policy ending days * 86400 seconds after the start.
	 */
	@Implementation
	protected static int TMS4EMakeFooter(int handle, int hint, String imei, String mac, String userId,
			String url, String watermark, int startTime, int days, int serviceLevel, int option) {
		Object o = get(handle);
		if (!(o instanceof Writer) || ((Writer) o).footer)
			return TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE;
		Writer w = (Writer) o;
		int nReturn = checkDevice(hint, imei, mac);
		if (nReturn != TMS4Encrypt.TMS4E_OK)
			return nReturn;
		if (days <= 0)
			return TMS4Encrypt.TMS4E_PERIOD_ERROR;

		Policy p = new Policy();
		p.cipherId = TMS4Encrypt.TMS4_CIPHER_ID_AES;
		p.key = w.key;
		p.iv = w.iv;
		p.length = w.length;
		p.type = TMS4Encrypt.TMS4_POLICY_TYPE_TIME;
		p.startTime = startTime;
		p.endTime = (int) Math.min(Integer.MAX_VALUE, startTime + days * 86400L);
		p.count = 0;
		p.serviceLevel = serviceLevel;
		p.option = option;
		p.userId = userId;
		p.url = url;
		p.watermark = watermark;

		byte[] footer = seal(p, hint, imei, mac);
		if (footer == null)
			return TMS4Encrypt.TMS4E_ALLOCATE_MEMORY_FAIL;
		try {
			w.out.write(footer);
			w.out.flush();
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_DESTINATION_OPEN_FAIL;
		}
		w.footer = true;
		return TMS4Encrypt.TMS4E_OK;
	}

	/**
	 * Renews the policy of a finished file in place, as the older screens call it: path, IMEI, MAC,
	 * period in days, (time enabled, time value, count enabled: unused), policy type, start time
	 * (epoch seconds). The footer is opened with this device's ids as TMS4EReadPolicyEx does (its
	 * codes for a missing, damaged or another device's file), then sealed again with the new type,
	 * start and end (days * 86400 seconds after the start); the content stays as it is.
	 */
	@Implementation
	protected static int TMS4EPolicyRecrypt(String path, String imei, String mac, int days, boolean timeEnabled,
			int timeValue, boolean countEnabled, int policyType, int startTime) {
		int[] context = new int[1];
		int nReturn = TMS4EReadPolicyEx(path, imei, mac, 0, context);
		if (nReturn != TMS4Encrypt.TMS4E_OK)
			return nReturn;
		Policy p = (Policy) remove(context[0]);
		if (days <= 0)
			return TMS4Encrypt.TMS4E_PERIOD_ERROR;
		p.type = policyType;
		p.startTime = startTime;
		p.endTime = (int) Math.min(Integer.MAX_VALUE, startTime + days * 86400L);
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.seek(p.length + 8);
			byte[] footer = seal(p, file.readInt(), imei, mac);
			if (footer == null)
				return TMS4Encrypt.TMS4E_ALLOCATE_MEMORY_FAIL;
			file.seek(p.length);
			file.write(footer);
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_DESTINATION_OPEN_FAIL;
		}
		return TMS4Encrypt.TMS4E_OK;
	}

	/** Closes any handle of the stand-in (file being written, policy, content being read). */
	@Implementation
	protected static int TMS4ECloseHandle(int handle) {
		Object o = remove(handle);
		if (o == null)
			return TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE;
		try {
			if (o instanceof Writer)
				((Writer) o).out.close();
			else if (o instanceof Reader)
				((Reader) o).file.close();
		} catch (IOException e) {
			return o instanceof Writer ? TMS4Encrypt.TMS4E_DESTINATION_OPEN_FAIL : TMS4Encrypt.TMS4E_READ_FAIL;
		}
		return TMS4Encrypt.TMS4E_OK;
	}

	// ---- reading (the local DRM server's PolicyFileSource and FileStreamer) ----

	/** Opens the footer of path with this device's IMEI (key) and MAC (id); the policy handle goes to outContext[0]. */
	@Implementation
	protected static int TMS4EReadPolicyEx(String path, String key, String id, int option, int[] outContext) {
		if (path == null || !path.toUpperCase(Locale.US).endsWith(".MS4"))
			return TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_EXTENSION;
		File f = new File(path);
		if (!f.isFile())
			return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
		long contentLength = f.length() - FOOTER_SIZE;
		if (contentLength < 0)
			return TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_FORMAT;

		byte[] footer = new byte[FOOTER_SIZE];
		RandomAccessFile file;
		try {
			file = new RandomAccessFile(f, "r");
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_FOOTER_OPEN_FAIL;
		}
		try {
			file.seek(contentLength);
			file.readFully(footer);
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_FOOTER_READ_FAIL;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
			}
		}

		ByteBuffer b = ByteBuffer.wrap(footer);
		if (b.getInt() != MAGIC || b.getInt() != VERSION)
			return TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_FORMAT;
		int hint = b.getInt();
		byte[] salt = new byte[16];
		byte[] nonce = new byte[12];
		b.get(salt).get(nonce);
		int sealedLength = b.getInt();
		if (sealedLength <= 0 || sealedLength > b.remaining())
			return TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_FORMAT;
		byte[] sealed = new byte[sealedLength];
		b.get(sealed);

		int nReturn = checkDevice(hint, key, id);
		if (nReturn != TMS4Encrypt.TMS4E_OK)
			return nReturn;
		Policy p;
		try {
			Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
			gcm.init(Cipher.DECRYPT_MODE, deviceKey(hint, key, id, salt), new GCMParameterSpec(128, nonce));
			gcm.updateAAD(footer, 0, HEAD_SIZE);
			p = readPolicy(gcm.doFinal(sealed));
		} catch (GeneralSecurityException e) {
			// another device, or a changed footer
			return TMS4Encrypt.TMS4E_FOOTER_DCRYPT_FAIL;
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_FOOTER_READ_FAIL;
		}
		if (p.cipherId != TMS4Encrypt.TMS4_CIPHER_ID_AES)
			return TMS4Encrypt.TMS4E_INVALID_CEK_IN_FOOTER;
		if (p.length != contentLength)
			return TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_FORMAT;
		p.path = path;
		outContext[0] = put(p);
		return TMS4Encrypt.TMS4E_OK;
	}

	@Implementation
	protected static int TMS4EReadPolicyClose(int context) {
		return get(context) instanceof Policy ? TMS4ECloseHandle(context) : TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE;
	}

	@Implementation
	protected static String TMS4EGetUserId(int context) {
		Policy p = policy(context);
		return p == null ? null : p.userId;
	}

	@Implementation
	protected static String TMS4EGetWatermark(int context) {
		Policy p = policy(context);
		return p == null ? null : p.watermark;
	}

	@Implementation
	protected static String TMS4EGetUrl(int context) {
		Policy p = policy(context);
		return p == null ? null : p.url;
	}

	@Implementation
	protected static int TMS4EGetServiceLevel(int context) {
		Policy p = policy(context);
		return p == null ? 0 : p.serviceLevel;
	}

	@Implementation
	protected static int TMS4EGetPolicyType(int context) {
		Policy p = policy(context);
		return p == null ? 0 : p.type;
	}

	@Implementation
	protected static int TMS4EGetPolicyCount(int context) {
		Policy p = policy(context);
		return p == null ? 0 : p.count;
	}

	@Implementation
	protected static int TMS4EGetEndTime(int context) {
		Policy p = policy(context);
		return p == null ? 0 : p.endTime;
	}

	/**
	 * Opens the content of a read policy for decryption at offset 0, the handle to outHandle[0].
	 * Refused with TMS4E_POLICY_LIFE_TIME_EXPIRED once the clock is past the policy's end time
	 * (the real clock, as the app reads it: Robolectric turns System.currentTimeMillis() in this
	 * instrumented package to its own).
	 */
	@Implementation
	protected static int TMS4EOpenFile(int context, int[] outHandle) {
		Policy p = policy(context);
		if (p == null)
			return TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE;
		if ((p.type & TMS4Encrypt.TMS4_POLICY_TYPE_TIME) == TMS4Encrypt.TMS4_POLICY_TYPE_TIME
				&& new Date().getTime() / 1000L > p.endTime)
			return TMS4Encrypt.TMS4E_POLICY_LIFE_TIME_EXPIRED;
		Reader r = new Reader();
		r.policy = p;
		try {
			r.file = new RandomAccessFile(p.path, "r");
		} catch (IOException e) {
			return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
		}
		outHandle[0] = put(r);
		return TMS4Encrypt.TMS4E_OK;
	}

	/** Moves in the decrypted content (origin 0 start, 1 current, 2 end); the new offset, or -1. */
	@Implementation
	protected static long TMS4ESeekFile(int handle, long offset, int origin) {
		Object o = get(handle);
		if (!(o instanceof Reader))
			return -1;
		Reader r = (Reader) o;
		synchronized (r) {
			long base;
			if (origin == 0)
				base = 0;
			else if (origin == 1)
				base = r.position;
			else if (origin == 2)
				base = r.policy.length;
			else
				return -1;
			if (base + offset < 0)
				return -1;
			r.position = base + offset;
			return r.position;
		}
	}

	@Implementation
	protected static long TMS4ETellFile(int handle) {
		Object o = get(handle);
		if (!(o instanceof Reader))
			return -1;
		synchronized (o) {
			return ((Reader) o).position;
		}
	}

	/** Decrypts up to length bytes at the current offset into buffer: the count, 0 at the end, -code on failure. */
	@Implementation
	protected static int TMS4EReadFile(byte[] buffer, int length, int handle) {
		Object o = get(handle);
		if (!(o instanceof Reader))
			return -TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE;
		Reader r = (Reader) o;
		synchronized (r) {
			int count = (int) Math.min(Math.min(length, buffer.length), r.policy.length - r.position);
			if (count <= 0)
				return 0;
			try {
				r.file.seek(r.position);
				r.file.readFully(buffer, 0, count);
				Cipher cipher = contentCipher(Cipher.DECRYPT_MODE, r.policy.key, r.policy.iv, r.position);
				cipher.update(buffer, 0, count, buffer, 0);
			} catch (IOException e) {
				return -TMS4Encrypt.TMS4E_READ_FAIL;
			} catch (GeneralSecurityException e) {
				return -TMS4Encrypt.TMS4E_READ_FAIL;
			}
			r.position += count;
			return count;
		}
	}

	@Implementation
	protected static int TMS4ECloseFile(int handle) {
		return get(handle) instanceof Reader ? TMS4ECloseHandle(handle) : TMS4Encrypt.TMS4E_INVALID_FILE_HANDLE;
	}

	// ---- helpers ----

	static synchronized int put(Object o) {
		do {
			State.lastHandle = State.lastHandle == Integer.MAX_VALUE ? 1 : State.lastHandle + 1;
		} while (State.handles.containsKey(State.lastHandle));
		State.handles.put(State.lastHandle, o);
		return State.lastHandle;
	}

	static synchronized Object get(int handle) {
		return State.handles.get(handle);
	}

	static synchronized Object remove(int handle) {
		return State.handles.remove(handle);
	}

	static Policy policy(int context) {
		Object o = get(context);
		return o instanceof Policy ? (Policy) o : null;
	}

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		State.random.nextBytes(b);
		return b;
	}

	// Valid hints: 0 (not bound), or 0x01 with 0x08 and/or 0x10; each named id must be given.
	static int checkDevice(int hint, String imei, String mac) {
		if (hint == 0)
			return TMS4Encrypt.TMS4E_OK;
		if ((hint & ~(HINT_DEVICE | HINT_IMEI | HINT_MAC)) != 0 || (hint & HINT_DEVICE) == 0
				|| (hint & (HINT_IMEI | HINT_MAC)) == 0)
			return TMS4Encrypt.TMS4E_INVALID_HINT;
		if ((hint & HINT_IMEI) != 0 && (imei == null || imei.length() == 0))
			return TMS4Encrypt.TMS4E_INVALID_IMEI;
		if ((hint & HINT_MAC) != 0 && (mac == null || mac.length() == 0))
			return TMS4Encrypt.TMS4E_INVALID_MAC_ADDRESS;
		return TMS4Encrypt.TMS4E_OK;
	}

	// A footer of FOOTER_SIZE bytes sealing p for the device the hint names; null when it does not fit or cannot be sealed.
	static byte[] seal(Policy p, int hint, String imei, String mac) {
		ByteBuffer footer = ByteBuffer.allocate(FOOTER_SIZE);
		byte[] salt = randomBytes(16);
		byte[] nonce = randomBytes(12);
		footer.putInt(MAGIC).putInt(VERSION).putInt(hint).put(salt).put(nonce);
		byte[] sealed;
		try {
			Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
			gcm.init(Cipher.ENCRYPT_MODE, deviceKey(hint, imei, mac, salt), new GCMParameterSpec(128, nonce));
			gcm.updateAAD(footer.array(), 0, HEAD_SIZE);
			sealed = gcm.doFinal(writePolicy(p));
		} catch (GeneralSecurityException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		if (HEAD_SIZE + 4 + sealed.length > FOOTER_SIZE)
			return null;
		return footer.putInt(sealed.length).put(sealed).array();
	}

	// HMAC-SHA256(salt, hint | IMEI | MAC), the ids only as far as the hint binds them.
	static SecretKeySpec deviceKey(int hint, String imei, String mac, byte[] salt) throws GeneralSecurityException {
		String ids = hint + "|" + ((hint & HINT_IMEI) != 0 ? imei : "") + "|" + ((hint & HINT_MAC) != 0 ? mac : "");
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
		byte[] k = hmac.doFinal(ids.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
	}

	// AES/CTR positioned at offset: the counter advanced offset / 16 blocks, offset % 16 bytes skipped.
	static Cipher contentCipher(int mode, byte[] key, byte[] iv, long offset) throws GeneralSecurityException {
		byte[] counter = iv.clone();
		long carry = offset / 16;
		for (int i = 15; i >= 0 && carry != 0; i--) {
			long sum = (counter[i] & 0xff) + (carry & 0xff);
			counter[i] = (byte) sum;
			carry = (carry >>> 8) + (sum >>> 8);
		}
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
		int skip = (int) (offset % 16);
		if (skip > 0)
			cipher.update(new byte[skip]);
		return cipher;
	}

	static byte[] writePolicy(Policy p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(p.cipherId);
		out.write(p.key);
		out.write(p.iv);
		out.writeLong(p.length);
		out.writeInt(p.type);
		out.writeInt(p.startTime);
		out.writeInt(p.endTime);
		out.writeInt(p.count);
		out.writeInt(p.serviceLevel);
		out.writeInt(p.option);
		out.writeUTF(p.userId == null ? "" : p.userId);
		out.writeUTF(p.url == null ? "" : p.url);
		out.writeUTF(p.watermark == null ? "" : p.watermark);
		return bytes.toByteArray();
	}

	static Policy readPolicy(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Policy p = new Policy();
		p.cipherId = in.readInt();
		p.key = new byte[16];
		in.readFully(p.key);
		p.iv = new byte[16];
		in.readFully(p.iv);
		p.length = in.readLong();
		p.type = in.readInt();
		p.startTime = in.readInt();
		p.endTime = in.readInt();
		p.count = in.readInt();
		p.serviceLevel = in.readInt();
		p.option = in.readInt();
		p.userId = in.readUTF();
		p.url = in.readUTF();
		p.watermark = in.readUTF();
		return p;
	}
}
