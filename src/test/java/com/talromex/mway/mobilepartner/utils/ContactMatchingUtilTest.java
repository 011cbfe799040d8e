package com.talromex.mway.mobilepartner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dial pad's smart search: keypad digits against a name's pinyin and letters. */
@RunWith(RobolectricTestRunner.class)
public class ContactMatchingUtilTest {

    @Test
    public void digitsMatchPinyinInitialsAndFullSpellings() {
        // 张三 = ZHANG SAN: initials 9 7, full spelling 94264 726
        assertTrue(ContactMatchingUtil.isMatched("97", "张三"));
        assertTrue(ContactMatchingUtil.isMatched("94264726", "张三"));
        assertTrue(ContactMatchingUtil.isMatched("9726", "张三"));
        assertEquals(Arrays.asList(0, 1), ContactMatchingUtil.getIndexListIfMatched("97", "张三"));
        assertEquals(Arrays.asList(1), ContactMatchingUtil.getIndexListIfMatched("726", "张三"));
    }

    @Test
    public void lettersAndDigitsMapToTheKeypadAndOrderCounts() {
        assertTrue(ContactMatchingUtil.isMatched("5", "Li Lei"));
        assertTrue(ContactMatchingUtil.isMatched("138", "138abc"));
        assertFalse(ContactMatchingUtil.isMatched("79", "张三"));
        assertFalse(ContactMatchingUtil.isMatched("98", "张三"));
        assertEquals(0, ContactMatchingUtil.getIndexListIfMatched("98", "张三").size());

        // the keypad's letters do not follow the phone's language: in Turkish "i" is upper-cased
        // to a dotted capital I
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        ContactMatchingUtil.map_ChineseToNumberFatched.clear();
        try {
            assertTrue(ContactMatchingUtil.isMatched("254", "ali"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
