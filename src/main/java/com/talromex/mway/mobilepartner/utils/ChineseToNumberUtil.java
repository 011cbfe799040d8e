/*
 * Looks up the digit string for one character by trying ChineseToNumberMap1 to Map6 in order and
 * then Map0. The first table holding the character decides, and null means no table has it.
 */
package com.talromex.mway.mobilepartner.utils;

public class ChineseToNumberUtil {
	public static String getNumberByChinese(Character c){
		String ret = ChineseToNumberMap1.map_ChineseToNumber.get(c);
		if(ret == null){
			ret = ChineseToNumberMap2.map_ChineseToNumber.get(c);
			if(ret == null){
				ret = ChineseToNumberMap3.map_ChineseToNumber.get(c);
				if(ret == null){
					ret = ChineseToNumberMap4.map_ChineseToNumber.get(c);
					if(ret == null){
						ret = ChineseToNumberMap5.map_ChineseToNumber.get(c);
						if(ret == null){
							ret = ChineseToNumberMap6.map_ChineseToNumber.get(c);
							if(ret == null){
								ret = ChineseToNumberMap0.map_ChineseToNumber.get(c);
								return ret;
							}
						}
					}
				}
			}
		}
		return ret;
	}
}
