/*
 * String helpers. isEmpty treats null, blank text and the literal text null as empty. isMobileNO
 * checks for an 11-digit number starting with 1. getMD5Str hashes the UTF-8 bytes into lowercase
 * hex, and returns an empty string on null input or when the algorithm or charset is missing.
 */
package com.raldebex.papersource.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串工具：判空、手机号校验、MD5。
 */
public class StringUtils {

	/**
	 * null、""、只有空白或文本 "null"（JSON optString 的结果）都算空。
	 */
	public static boolean isEmpty(String str) {
		return isBlankOrNull(str);
	}

	/**
	 * 中国大陆手机号：以 1 开头的 11 位数字（不去掉空格）。
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches needs the whole string to fit, so a leading +86, a space or a 10-digit string
		// all fail.
		return mobiles != null && mobiles.matches("1[0-9]{10}");
	}

	/**
	 * 字符串 UTF-8 字节的 MD5，32 位小写十六进制；null 返回 ""。
	 */
	public static String getMD5Str(String str) {
		if (str == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			// Two hex chars per byte, so a 16-byte MD5 digest gives 32 chars.
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The & 0xf masks off sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and -1 &
				// 0xf is 15, giving 'f'; the low nibble then gives '0'.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static boolean isBlankOrNull(String str) {
		if (str == null) {
			return true;
		}
		String s = str.trim();
		// Compared after trim, so " null " counts as empty, but the check is case-sensitive, so
		// "NULL" does not.
		if ("null".equals(s)) {
			return true;
		}
		// trim 不去掉全角空格等，逐字判断空白
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
