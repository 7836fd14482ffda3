/*
 * Groups null-safe string helpers: blank checks, equality, fixed-length splitting and an uppercase
 * hexadecimal MD5 digest.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	// 空字符串
	public static final String EMPTY = "";

	private final static String TAG = "StringUtils";

	// ***************isBlank**********************
	/**
	 * 判断原型是否为空 null('') = true null('text') = false null(null) = true
	 */
	public static boolean isBlank(Object object) {
		// Any non-String argument, null included, counts as blank, so isBlank(5) is true. An
		// argument whose static type is String resolves to the String overload instead.
		if (!(object instanceof String))
			return true;

		String str = (String) object;
		return str == null || str.length() <= 0;
	}

	/**
	 * 判断原型是否非空 null('') = false null('text') = true null(null) = false
	 */
	public static boolean isNotBlank(Object object) {
		if (!(object instanceof String))
			return false;
		String str = (String) object;
		return str != null && str.length() > 0;
	}

	/**
	 * 判断字符串是否为空 null('') = true null('text') = false null(null) = true
	 */
	public static boolean isBlank(String str) {
		// Only the length is checked, so a string of spaces is not blank.
		return str == null || str.length() <= 0;
	}

	/**
	 * 判断字符串是否非空 null('') = false null('text') = true null(null) = false
	 */
	public static boolean isNotBlank(String str) {
		return str != null && str.length() > 0;
	}

	// **************equals********************

	/**
	 * String equals
	 */
	public static boolean equals(String string1, String string2) {
		if (string1 == null) { // 防止空指针异常（防止其中有null...对于string1,string2得顺序而言）
			return string2 == null;
		} else {
			return string1.equals(string2);
		}
	}

	/**
	 * String equalsIgnoreCase
	 */
	public static boolean equalsIgnoreCase(String string1, String string2) {
		if (string1 == null) { // 防止空指针异常（防止其中有null...对于string1,string2得顺序而言）
			return string2 == null;
		} else {
			return string1.equalsIgnoreCase(string2);
		}
	}

	/**
	 * String 根据限定长度,分割字符串
	 */
	public static List<String> splitByFixedLength(String str, int length) {
		// Returns null rather than an empty list for blank input. length must be positive, since
		// with 0 the index never advances; abcdefg with 3 gives abc, def and g.
		if (StringUtils.isBlank(str)) {
			return null;
		}
		List<String> strList = new ArrayList<String>();
		for (int i = 0; i < str.length(); i += length) {
			strList.add(str.substring(i, Math.min(str.length(), i + length)));
		}
		return strList;
	}

	public static String md5(String signStr) {
		String md5Str = "";

		if (TextUtils.isEmpty(signStr)) return md5Str;

		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() here encodes with the platform default charset.
			byte[] secretBytes = md.digest(signStr.getBytes());
			String md5code = "";
			for (int i = 0; i < secretBytes.length; i++) {
				String hex = Integer.toHexString(0xFF & secretBytes[i]);

				// Pads single-digit bytes so each byte takes two characters, as 0x0A becomes 0a;
				// the 16-byte digest therefore yields 32 characters before uppercasing.
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				md5code += hex;
			}
			md5Str = md5code.toUpperCase();
		} catch (NoSuchAlgorithmException e) {

		}

		return md5Str;
	}
}
