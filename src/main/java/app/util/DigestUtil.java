/*
 * Hashes a string with SHA-1 and writes the digest out as hex text.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
	/**
	 * SHA-1 of the UTF-8 bytes as 40 lowercase hex characters.
	 */
	public static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// For a byte, %02x prints its unsigned value padded to two digits, so -1 gives
				// "ff" and 10 gives "0a".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is treated as impossible.
			throw new IllegalStateException(e);
		}
	}
}
