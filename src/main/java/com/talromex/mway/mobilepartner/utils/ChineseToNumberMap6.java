/*
 * Holds a fixed table from single characters to digit strings, filled once when the class loads
 * and read by ChineseToNumberUtil after the tables it tries first.
 */
package com.talromex.mway.mobilepartner.utils;

import java.util.HashMap;
import java.util.Map;

public class ChineseToNumberMap6 {
	public static Map<Character, String> map_ChineseToNumber = new HashMap<Character, String>();
	static {
		map_ChineseToNumber.put('嫩', "636");
		map_ChineseToNumber.put('\u97a0', "58");
		map_ChineseToNumber.put('嫣', "926");
		map_ChineseToNumber.put('嫡', "34");
		map_ChineseToNumber.put('烨', "93");
		map_ChineseToNumber.put('舜', "7486");
		map_ChineseToNumber.put('蔡', "224");
		map_ChineseToNumber.put('丫', "92");
		map_ChineseToNumber.put('骢', "2664");
		map_ChineseToNumber.put('哦', "3");
		map_ChineseToNumber.put('玺', "94");
		map_ChineseToNumber.put('绗', "4264");
		map_ChineseToNumber.put('\u777f', "784");
		map_ChineseToNumber.put('\u5924', "946");
		map_ChineseToNumber.put('\u948a', "9426");
		map_ChineseToNumber.put('\u6b46', "946");
		map_ChineseToNumber.put('桁', "4364");
		map_ChineseToNumber.put('钿', "3426");
		map_ChineseToNumber.put('\u82ae', "784");
		map_ChineseToNumber.put('鲲', "586");
		map_ChineseToNumber.put('涟', "5426");
		map_ChineseToNumber.put('\u6893', "94");
		map_ChineseToNumber.put('麒', "74");
		map_ChineseToNumber.put('\u563b', "94");
	}
}
