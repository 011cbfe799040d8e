/*
 * Holds a fixed table that maps punctuation, symbols and whitespace to the empty string, filled
 * once when the class loads. ChineseToNumberUtil consults it last, so an empty result means a
 * character is known but adds no digits, unlike null for an unknown one.
 */
package com.talromex.mway.mobilepartner.utils;

import java.util.HashMap;
import java.util.Map;

public class ChineseToNumberMap0 {
	/**
	 * Public, static and mutable: any code can add or replace entries, and changes affect every
	 * lookup.
	 */
	public static Map<Character, String> map_ChineseToNumber = new HashMap<Character, String>();
	static {
		// 0：标点符号等，特殊处理
		 map_ChineseToNumber.put('。', "");
		 map_ChineseToNumber.put('，', "");
		 map_ChineseToNumber.put('！', "");
		 map_ChineseToNumber.put('？', "");
		 map_ChineseToNumber.put('.', "");
		 map_ChineseToNumber.put(',', "");
		 map_ChineseToNumber.put('!', "");
		 map_ChineseToNumber.put('?', "");
		
		 map_ChineseToNumber.put('@', "");// @
		 map_ChineseToNumber.put('#', "");// #
		 map_ChineseToNumber.put('￥', "");// ￥
		 map_ChineseToNumber.put('$', "");// $
		 map_ChineseToNumber.put('%', "");// %
		 map_ChineseToNumber.put('^', "");// ^
		 map_ChineseToNumber.put('&', "");// &
		 map_ChineseToNumber.put('*', "");// *
		 map_ChineseToNumber.put('（', "");// （
		 map_ChineseToNumber.put('）', "");// ）
		 map_ChineseToNumber.put('(', "");// (
		 map_ChineseToNumber.put(')', "");// )
		 map_ChineseToNumber.put('【', "");// 【
		 map_ChineseToNumber.put('】', "");// 】
		 map_ChineseToNumber.put('[', "");// [
		 map_ChineseToNumber.put(']', "");// ]
		 map_ChineseToNumber.put('{', "");// {
		 map_ChineseToNumber.put('}', "");// }
		 map_ChineseToNumber.put('\'', "");// '
		 map_ChineseToNumber.put('"', "");// "
		 map_ChineseToNumber.put('\\', "");// \
		 map_ChineseToNumber.put('|', "");// |
		 map_ChineseToNumber.put(';', "");// ;
		 map_ChineseToNumber.put(':', "");// :
		 map_ChineseToNumber.put('；', "");// ；
		 map_ChineseToNumber.put('：', "");// ：
		 map_ChineseToNumber.put('+', "");// +
		 map_ChineseToNumber.put('-', "");// -
		 map_ChineseToNumber.put('_', "");// _
		 map_ChineseToNumber.put('*', "");// *
		 map_ChineseToNumber.put('/', "");// /
		 map_ChineseToNumber.put('<', "");// <
		 map_ChineseToNumber.put('>', "");// >
		 map_ChineseToNumber.put('=', "");// =
		
		// 空格，换行，制表符
		 map_ChineseToNumber.put(' ', "");
		 map_ChineseToNumber.put('\t', "");
		 map_ChineseToNumber.put('\n', "");
		 map_ChineseToNumber.put('\r', "");

	}
}
