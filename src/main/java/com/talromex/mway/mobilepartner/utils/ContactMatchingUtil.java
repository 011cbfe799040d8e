/*
 * Matches a digit string typed on a phone keypad against a contact name. getKeyword turns each
 * character of the name into one digit string: Latin letters through the keypad table, digits as
 * themselves, and other characters through ChineseToNumberUtil, the shared cache, or their first
 * pinyin reading from HanziToPingyin. Both matchers walk that list in name order. Each keyword
 * consumes input digits from its own prefix, and the walk restarts at the start of the input when
 * a chain breaks. isMatched answers yes or no, while getIndexListIfMatched returns the name
 * positions whose keywords took digits.
 */
package com.talromex.mway.mobilepartner.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactMatchingUtil {
    
    /**
     * Standard telephone keypad layout, with uppercase letters only as keys, so callers must
     * uppercase first as getKeyword does. For example, "L" gives "5" and "I" gives "4".
     */
    public static Map<String, String> map_LetterToNumber = new HashMap<String, String>();
    static {
        map_LetterToNumber.put("A", "2");
        map_LetterToNumber.put("B", "2");
        map_LetterToNumber.put("C", "2");
        map_LetterToNumber.put("D", "3");
        map_LetterToNumber.put("E", "3");
        map_LetterToNumber.put("F", "3");
        map_LetterToNumber.put("G", "4");
        map_LetterToNumber.put("H", "4");
        map_LetterToNumber.put("I", "4");
        map_LetterToNumber.put("J", "5");
        map_LetterToNumber.put("K", "5");
        map_LetterToNumber.put("L", "5");
        map_LetterToNumber.put("M", "6");
        map_LetterToNumber.put("N", "6");
        map_LetterToNumber.put("O", "6");
        map_LetterToNumber.put("P", "7");
        map_LetterToNumber.put("Q", "7");
        map_LetterToNumber.put("R", "7");
        map_LetterToNumber.put("S", "7");
        map_LetterToNumber.put("T", "8");
        map_LetterToNumber.put("U", "8");
        map_LetterToNumber.put("V", "8");
        map_LetterToNumber.put("W", "9");
        map_LetterToNumber.put("X", "9");
        map_LetterToNumber.put("Y", "9");
        map_LetterToNumber.put("Z", "9");
    }

    /**
     * Caches the digit string for every character that reaches the end of getKeyword. Letters and
     * digits are cached along with pinyin results. Nothing in this class removes entries, so it
     * grows with each distinct character seen.
     */
    static Map<Character, String> map_ChineseToNumberFatched = new HashMap<Character, String>();
    
    /**
     * Builds the keyword list afresh on each call. An empty name gives an empty list, which never
     * matches, even for empty input.
     */
    public static boolean isMatched(String input, String name) {
        List<String> list_Keyword;
        list_Keyword = getKeyword(name);
        boolean isMatched = isMatched(input, list_Keyword);
        return isMatched;
    }
    
    /**
     * Returns an empty list when the input does not match. Otherwise it returns the positions in
     * name whose characters supplied at least one matched digit.
     */
    public static ArrayList<Integer> getIndexListIfMatched(String input, String name) {
        ArrayList<String> list_Keyword = getKeyword(name);
        ArrayList<Integer> list_Matched = getIndexMapIfMatched(input, list_Keyword);
        
        // sort the matched list which has only index left
        IntegerComparator comparator = new IntegerComparator();
        // Sorted with IntegerComparator because the indices come from HashMap keys, whose order is
        // not defined.
        Collections.sort(list_Matched, comparator);
        return list_Matched;
    }
    
    /**
     * check if input is matched the keyword list or not lately
     * 
     * @param input
     *            the keyword string
     * @param list_Keyword
     *            the keyword list
     * @return a arraylist that contain all the index if matched
     */
    @SuppressWarnings("unused")
    private static ArrayList<Integer> getIndexMapIfMatched(String input,
            List<String> list_Keyword) {
        
        int index_OfInput = 0;
        int length_OfInput = input.length();
        boolean isMatched = false;
        
        // Holds the keyword position that last consumed a digit, or -1. At the start of keyword i
        // it is either i-1 or -1; in the -1 case, index_OfInput has been reset to 0. The exception
        // is after an empty keyword.
        int index_OfLastMatched = -1;
        
        // save the matched index
        Map<Integer, Integer> map_MatchedIndex = new HashMap<Integer, Integer>();
        
        // Each keyword is matched from its first character until the first mismatch, so a keyword
        // can match only a prefix. Input "94" against ["9264","4"] uses "9" from the first keyword
        // and "4" from the second.
        final int size = list_Keyword.size();
        for (int i = 0; i < size; i++) {
            
            String keyword = list_Keyword.get(i);
            boolean isInKeyword = true;
            int length = keyword.length();
            for (int j = 0; j < length && index_OfInput < length_OfInput; j++) {
                
                // if previous string matched, reset index to make sure the next
                // index can match
                if (index_OfLastMatched == i - 1 && j == 0) {
                    String charAtInput = input.substring(index_OfInput,
                            index_OfInput + 1);
                    String charAtKeyword = keyword.substring(j, j + 1);
                    // Runs only when a chain continues into a new keyword whose first digit
                    // differs from the next input digit. The loop may hand the digit just consumed
                    // back to this keyword. Input "546" against ["54","46"]: the first keyword
                    // takes "54", "6" fails against "4", so the index steps back to the "4", and
                    // "46" completes the match. If stepping back does not help, the chain resets
                    // to input position 0.
                    while (index_OfInput != 0
                            && !charAtKeyword.equals(charAtInput)) {
                        if (input.substring(index_OfInput - 1, index_OfInput)
                                .equals(charAtKeyword)) {
                            index_OfInput--;
                            
                            // if index stepped back, the last matched index is dropped
                            map_MatchedIndex
                                    .remove(Integer.valueOf(index_OfLastMatched));
                        }
                        charAtInput = input.substring(index_OfInput,
                                index_OfInput + 1);
                        if (!charAtInput.equals(charAtKeyword)) {
                            // A reset abandons the chain. The same keyword is then compared again
                            // from the first input digit.
                            index_OfLastMatched = -1;
                            
                            // if index reseted, all matched index cleared
                            index_OfInput = 0;
                            map_MatchedIndex.clear();
                        }
                        
                    }
                }
                String charAtInput = input.substring(index_OfInput,
                        index_OfInput + 1);
                String charAtKeyword = keyword.substring(j, j + 1);
                if (charAtInput.equals(charAtKeyword)) {
                    
                    // Here a keyword whose first digit does not continue a chain but does match
                    // the next input digit may start a new chain, because isInKeyword is always
                    // true.
                    if (isInKeyword || index_OfLastMatched == i - 1) {
                        index_OfLastMatched = i;
                        
                        // if matched, index move forward
                        index_OfInput++;
                        // if matched, index saved
                        map_MatchedIndex.put(i, i);
                    }
                    continue;
                } else {
                    break;
                }
            }
            
            // The match succeeds as soon as all input digits are consumed, even if later keywords
            // are left unused. Empty input succeeds at the first keyword because the inner loop
            // never runs.
            if (index_OfInput == length_OfInput) {
                isMatched = true;
                break;
            }
        }
        
        // only take int list
        ArrayList<Integer> list_Matched = new ArrayList<Integer>();
        // The map uses keyword positions as both key and value, so only its key set matters.
        if (isMatched) {
            Iterator<Integer> it = map_MatchedIndex.keySet().iterator();
            while (it.hasNext()) {
                Integer index_OfMatched = it.next();
                list_Matched.add(index_OfMatched);
            }
        }
        return list_Matched;
    }
    
    /**
     * check if input is matched the keyword list or not lately
     * 
     * @param input
     *            the keyword string
     * @param list_Keyword
     *            the keyword list
     * @return if matched then return true
     */
    private static boolean isMatched(String input, List<String> list_Keyword) {
		int index_OfInput = 0;
		int length_OfInput = input.length();
		boolean isMatched = false;

		int index_OfLastMatched = -1;

		final int size = list_Keyword.size();
		// Same walk as getIndexMapIfMatched, including the step-back and reset, but it returns at
		// the first full match without recording positions.
		for (int i = 0; i < size; i++) {

			String keyword = list_Keyword.get(i);
			boolean isInKeyword = true;
			int length = keyword.length();
			for (int j = 0; j < length && index_OfInput < length_OfInput; j++) {

				// if previous string matched, reset index to make sure the next
				// index can match
				if (index_OfLastMatched == i - 1 && j == 0) {
					String charAtInput = input.substring(index_OfInput,
							index_OfInput + 1);
					String charAtKeyword = keyword.substring(j, j + 1);
					while (index_OfInput != 0
							&& !charAtKeyword.equals(charAtInput)) {
						if (input.substring(index_OfInput - 1, index_OfInput)
								.equals(charAtKeyword)) {
							index_OfInput--;
						}
						charAtInput = input.substring(index_OfInput,
								index_OfInput + 1);
						if (!charAtInput.equals(charAtKeyword)) {
							index_OfLastMatched = -1;

							// no match, start over from the beginning of input
							index_OfInput = 0;
						}

					}
				}
				String charAtInput = input.substring(index_OfInput,
						index_OfInput + 1);
				String charAtKeyword = keyword.substring(j, j + 1);
				if (charAtInput.equals(charAtKeyword)) {

					if (isInKeyword || index_OfLastMatched == i - 1) {
						index_OfLastMatched = i;

						// if matched, index move forward
						index_OfInput++;
					}
					continue;
				} else {
					break;
				}
			}

			if (index_OfInput == length_OfInput) {
				isMatched = true;
				return isMatched;
			}
		}

		return isMatched;
	}

    /**
     * Produces exactly one keyword per character of name, so a keyword's list position equals its
     * character position in name. ChineseToNumberUtil is consulted before the cache.
     */
    private static ArrayList<String> getKeyword(String name) {
        ArrayList<String> list_Keyword = new ArrayList<String>();
        int len = name.length();
        for (int i = 0; i < len; i++) {
            char character = name.charAt(i);
            String matchedNumber;
            matchedNumber = ChineseToNumberUtil.getNumberByChinese(character);
            if (matchedNumber != null) {
                list_Keyword.add(matchedNumber);
                continue;
            }
            // A cached value is reused without any further lookup.
            if(map_ChineseToNumberFatched.get(character) != null){
            	list_Keyword.add(map_ChineseToNumberFatched.get(character));
            	continue;
            }
            String keyword = "";
            if (Character.isDigit(character)) {
                keyword = String.valueOf(character);
            } else {
                // Letters outside A-Z and a-z, including non-Latin characters and punctuation,
                // fall through to the pinyin branch.
                if (character >= 'A' && character <= 'Z') {
                    keyword = map_LetterToNumber.get(String.valueOf(character));
                } else if (character >= 'a' && character <= 'z') {
                    keyword = map_LetterToNumber.get(String.valueOf(Character
                            .toUpperCase(character)));
                } else {
                    long t0 = System.currentTimeMillis();
                    String pinyin = HanziToPingyin.getPinyin(character);
                    long t1 = System.currentTimeMillis();
                    Log.e("", (t1 - t0) + " ms " + character + " " + matchedNumber);
                    // replace the first 'Ü' with 'V'
                    int index = pinyin.indexOf(220);
                    // 'Ü' is not in the keypad table and would otherwise be dropped, while 'V'
                    // maps to "8".
                    if (index != -1) {
                        String stringBefore = pinyin.substring(0, index);
                        String stringAfter = pinyin.substring(index + 1,
                                pinyin.length());
                        pinyin = stringBefore + "V" + stringAfter;
                    }
                    String temp = "";
                    keyword = "";
                    int length = pinyin.length();
                    // Characters missing from the table are skipped. A pinyin of "WANG" gives
                    // "9264", and getPinyin's "-" for an unknown character gives an empty keyword.
                    for (int j = 0; j < length; j++) {
                        temp = map_LetterToNumber.get(String.valueOf(pinyin
                                .charAt(j)));
                        if (temp != null) {
                            keyword = keyword + String.valueOf(temp);
                        }
                    }
                }
            }

            // Empty keywords are cached and added as well. An empty keyword consumes nothing but
            // keeps the chain from the previous keyword alive.
            map_ChineseToNumberFatched.put(character, keyword);
            list_Keyword.add(keyword);
        }
        return list_Keyword;
    }
}
