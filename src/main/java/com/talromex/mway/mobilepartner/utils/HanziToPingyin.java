/*
 * Converts Chinese characters to uppercase, tone-less pinyin with pinyin4j, taking the first
 * reading of any character that has several. getPinyin handles one character and is used by
 * getFirstLetter and getHanziToPinyin, which pass ASCII characters through unchanged. toPinYin
 * converts a whole string on its own.
 */
package com.talromex.mway.mobilepartner.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HanziToPingyin {
	
		/**
		 * Joins the first readings without a separator, so two characters read "WANG" and "LI"
		 * give "WANGLI". On BadHanyuPinyinOutputFormatCombination it returns the trimmed readings
		 * built so far.
		 */
		public static String toPinYin(String hanzhis) {
			char[] hanzhi = new char[hanzhis.length()];
			for (int j = 0; j < hanzhis.length(); j++) {
				hanzhi[j] = hanzhis.charAt(j);
			}
	        char[] t1 = hanzhi;
			String[] t2 = new String[hanzhis.length()];
			HanyuPinyinOutputFormat t3 = new HanyuPinyinOutputFormat();
			t3.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			t3.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			// WITH_U_UNICODE writes ü as a character, which in uppercase is the 'Ü' that
			// ContactMatchingUtil replaces.
			t3.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
			String t4 = "";
			int t0 = t1.length;
			try {
				for (int i = 0; i < t0; i++) {
					t2 = PinyinHelper.toHanyuPinyinStringArray(t1[i], t3);// 将汉字的几种全拼都存到t2数组中
					System.out.println("***" + t2);
					t4 += t2[0].toString();// 取出该汉字全拼的第一种读音并连接到字符串t4后
				}
			} catch (BadHanyuPinyinOutputFormatCombination e1) {
				e1.printStackTrace();
			}
			return t4.trim();
		}
		
		/**
		 * Returns "-" when the character has no reading or conversion throws, so callers always
		 * get a non-empty string.
		 */
		public static String getPinyin(char hanzi){
		    HanyuPinyinOutputFormat formate = new HanyuPinyinOutputFormat();
	        formate.setCaseType(HanyuPinyinCaseType.UPPERCASE);
	        formate.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	        formate.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
	        try {
	            String[] pingyin = PinyinHelper.toHanyuPinyinStringArray(hanzi,formate);
	            if(pingyin != null && pingyin.length > 0){
	                return pingyin[0];
	            }else{
	                return "-";
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return "-";
		}
		
		public static char getFirstLetter(String oriStr){
		    char firstLetter = '-';
		    if(oriStr != null && oriStr.length() > 0){
		        oriStr = oriStr.toUpperCase();
                char ch = oriStr.charAt(0);
                char[] temp = new char[] {ch};
                byte[] uniCode = new String(temp).getBytes();
                // Encodes with the platform default charset, which is UTF-8 on Android. A first
                // byte in 1..127 means a single ASCII character, while non-ASCII characters start
                // with a byte that is negative as a Java byte. For "王小", it returns the first
                // letter of that character's pinyin. For an empty or null string, it returns '-'.
                if(uniCode[0] <128 && uniCode[0] > 0){
                    firstLetter = ch;
                }else{
                    firstLetter = getPinyin(ch).charAt(0);
                }
            }
		    return  firstLetter;
		}
		
		/**
		 * Uppercases first, so ASCII letters come out uppercase, and readings are concatenated
		 * without separators. Non-ASCII characters without a reading contribute "-". Null input
		 * gives "".
		 */
		public static String getHanziToPinyin(String oriStr) {

			if (oriStr != null) {
				oriStr = oriStr.toUpperCase();
				StringBuffer sb =new StringBuffer();
				for (int i = 0; i < oriStr.length(); i++) {
					char ch = oriStr.charAt(i);
					char[] temp = new char[] { ch };
					byte[] uniCode = new String(temp).getBytes();
					if (uniCode[0] < 128 && uniCode[0] > 0) {
						sb.append(ch);
					} else {						
						sb.append(getPinyin(ch));
					}
				}
				return sb.toString().trim();
			} else {
				return "";
			}
		}
}
