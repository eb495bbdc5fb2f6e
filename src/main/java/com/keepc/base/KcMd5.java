/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters, or "" when
 * hashing throws, as it does for null input.
 */
package com.keepc.base;

import java.security.MessageDigest;

public class KcMd5 {
	/**
	 * 小写十六进制的MD5
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
