/*
 * Builds numeric ID strings of a requested length from the current millisecond timestamp and a
 * process-wide rolling counter. Each call to getIDByCurrentTime advances the shared counter under
 * the class lock and pads it to five digits. It then either appends some or all of those digits to
 * the timestamp, or trims the timestamp from the left.
 */
package com.talromex.mway.mobilepartner.utils;

public class IDGenerator {

    /**
     * Shared by all callers and changed only inside the synchronized static methods.
     */
    private static int counter = 0;

    private synchronized static int add() {
        // After 99999 the counter is set to -1, so the increment yields 0; values run 1 to 99999
        // on the first pass, then cycle 0 to 99999.
        if (counter == 99999) {
            counter = -1;
        }
        return ++counter;
    }

    private synchronized static String getStrOfAdd() {
        int tempAdd = add();

        // Left-pads to exactly five digits, e.g. 7 becomes 00007 and 12345 stays as is.
        return (tempAdd < 10 ? "0000" + String.valueOf(tempAdd) : 
            tempAdd < 100 ? "000" + String.valueOf(tempAdd) : 
                tempAdd < 1000 ? "00" + String.valueOf(tempAdd) : 
                    tempAdd < 10000 ? "0" + String.valueOf(tempAdd) : String.valueOf(tempAdd));
    }

    public static String getIDByCurrentTime(int length) {
        String currentTime = String.valueOf(System.currentTimeMillis());
        String tempCount   = getStrOfAdd();

        if (length > 13) {
            int dealValue = length - 13;

            // Extra digits beyond 13 come from the counter's tail, e.g. length 15 with counter
            // 00042 appends 42.
            switch(dealValue) {
                case 1: 
                    currentTime += tempCount.substring(tempCount.length() - 1);
                    break;
                case 2:
                    currentTime += tempCount.substring(tempCount.length() - 2);
                    break;
                case 3:
                    currentTime += tempCount.substring(tempCount.length() - 3);
                    break;
                case 4:
                    currentTime += tempCount.substring(tempCount.length() - 4);
                    break;
                case 5:
                    currentTime += tempCount;
                    break;
                default:
                    String zeroStr = "";
                    // For lengths of 19 or more, zeros fill the gap, e.g. length 20 adds 2 zeros
                    // and then all 5 counter digits.
                    for (int i = 0 ; i < length - 18 ; i ++) {
                        zeroStr += "0";
                    }
                    currentTime += zeroStr;
                    currentTime += tempCount;
                    break;
            }
        } else {
            // Keeps the characters from index 13-length on, e.g. length 10 drops the first 3
            // timestamp digits.
            currentTime = currentTime.substring(13 - length);
        }

        return currentTime;
    }

    public static void main(String[] args) {
        for (int i = 0 ; i < 100000 ; i ++) {
            System.out.println(getIDByCurrentTime(15));
        }
    }
}
