/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 32-character lowercase hex form.
 */
package vpn.flashapp.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
	/**
	 * 返回字符串UTF-8字节的MD5，32位小写十六进制
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(Charset.forName("UTF-8")));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF turns a signed byte into 0–255, so byte -1 prints as "ff"
				// instead of "ffffffff".
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only wraps the checked exception.
			throw new RuntimeException(e);
		}
	}
}
