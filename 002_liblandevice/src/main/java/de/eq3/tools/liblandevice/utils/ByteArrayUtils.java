package de.eq3.tools.liblandevice.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads values from byte arrays and makes keys.
 */
public final class ByteArrayUtils {
	/**
	 * No instances.
	 */
	private ByteArrayUtils() {
	}

	/**
	 * Read the 0-terminated ASCII string that starts at index.
	 */
	public static String readString(byte[] data, int index) {
		int end = index;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		return new String(data, index, end - index, StandardCharsets.US_ASCII);
	}

	/**
	 * Read the big-endian unsigned integer of length bytes that starts at index.
	 */
	public static int readInt(byte[] data, int index, int length) {
		int value = 0;
		for (int i = index; i < index + length; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Get the bytes of a hex string, two digits a byte.
	 */
	public static byte[] getBytesFromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Get the key of a passphrase: the MD5 digest of its UTF-8 bytes.
	 */
	public static byte[] getBytesFromPassphrase(String passphrase) {
		try {
			return MessageDigest.getInstance("MD5").digest(passphrase.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
