/*
 * Orders Integer values ascending, returning -1, 0 or 1.
 */
package com.talromex.mway.mobilepartner.utils;

import java.util.Comparator;

public class IntegerComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer lhs, Integer rhs) {
        int flag = 0;

        // Both arguments are unboxed here, so a null argument throws NullPointerException.
        if (lhs < rhs) {
            flag = -1;
        } else if (lhs > rhs) {
            flag = 1;
        }

        return flag;
    }

}
