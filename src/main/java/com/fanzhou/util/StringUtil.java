/*
 * String checks that accept null: isEmpty treats null as empty, and isEqual treats two nulls as
 * equal.
 */
package com.fanzhou.util;

public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
