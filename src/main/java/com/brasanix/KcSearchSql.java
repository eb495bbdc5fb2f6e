package com.brasanix;

/**
 * 联系人搜索用的拨号键盘字母表
 */
public class KcSearchSql {
	/** 数字键2~9对应的字母，下标为 数字-'2' **/
	public static String[] keyLetters = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
}
