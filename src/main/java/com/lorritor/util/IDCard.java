/*
 * Checks 18-character ID numbers with a weighted checksum over the first 17 digits, checks names
 * against CJK character ranges, and masks ID numbers and addresses for display.
 */
package com.lorritor.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class IDCard {
	public static boolean isValidate(String idcard) {

		// A null argument throws NullPointerException here, since length is read without a check.
		if (idcard.length() != 18)
			return false;
		String str = idcard.substring(0, 17);
		String verify = idcard.substring(17, 18);
		boolean validate = false;
		if (isDigital(str)) {
			// Digits are multiplied by the matching weights, summed, and taken mod 11 to index
			// verifyCode. For example, seventeen zeros sum to 0, giving "1", so
			// "000000000000000001" passes. A lower-case "x" is also accepted.
			int k = getPowerSum(convertCharToInt(str.toCharArray()));
			if (verify.equalsIgnoreCase(verifyCode[k % 11])) {
				validate = true;
			}
		}

		return validate;
	}

	public static boolean isDigital(String str) {

		return !TextUtils.isEmpty(str) && str.matches("^[0-9]*$");

	}

	public static int getPowerSum(int[] bit) {

		int sum = 0;

		// Arrays whose length differs from the 17 weights give a sum of 0 instead of an error.
		if (power.length != bit.length)
			return sum;

		// Only the i == j pairs add anything, so this is a plain index-by-index weighted sum.
		for (int i = 0; i < bit.length; i++) {
			for (int j = 0; j < power.length; j++) {
				if (i == j) {
					sum = sum + bit[i] * power[j];
				}
			}
		}
		return sum;
	}

	/**
	 * A non-digit character throws NumberFormatException. isValidate avoids this by calling it
	 * only after isDigital passes.
	 */
	public static int[] convertCharToInt(char[] c) throws NumberFormatException {

		int[] a = new int[c.length];
		int k = 0;
		for (char temp : c) {
			a[k++] = Integer.parseInt(String.valueOf(temp));
		}
		return a;
	}

	/*
	 * 权重
	 */
	private static int[] power = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8,
			4, 2};

	/*
	 * 校验码
	 */
	private static String[] verifyCode = {"1", "0", "X", "9", "8", "7", "6",
			"5", "4", "3", "2",};

	/**
	 * A name needs at least two characters after trimming and must then consist entirely of CJK
	 * characters, optionally split by middle dots. Surrounding spaces are not trimmed before the
	 * regex, so they make it fail.
	 */
	public static boolean isChinaName(String name) {
		// 姓名校验:长度至少为2
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		if (name.trim().length() < 2) {
			return false;
		}
		String regexString = "^([\u4e00-\u9fa5\u3400-\u4db5]+(·[\u4e00-\u9fa5\u3400-\u4db5]+)*){2,}$";
		return Pattern.matches(regexString, name);
	}

	/**
	 * Keeps the first 4 and last 2 characters around 12 asterisks, so an 18-digit number stays 18
	 * characters long. Inputs shorter than 4 characters throw.
	 */
	public static String formatIDCardNumber(String v) {
		if (TextUtils.isEmpty(v)) {
			return "";
		}
		return v.subSequence(0, 4) + "************"
				+ v.substring(v.length() - 2);
	}

	/**
	 * Keeps the first six characters and appends 16 asterisks. Addresses shorter than six
	 * characters are returned unmasked.
	 */
	public static String formatAddress(final String address) {
		if (TextUtils.isEmpty(address)) {
			return "";
		}
		if (address.length() < 6) {
			return address;
		}
		return address.subSequence(0, 6) + "****************";
	}
}
