/*
 * Holds the second numbers read from SecondNumberDataBase, loaded when the singleton is built and
 * again on reloadList, and maps between each entry's index, number and title. A call or SMS is
 * placed as one dial string handed to CallManager: a fixed prefix (CALL_TITLE for calls, SMS_TITLE
 * for messages), then the index, then the target number. getFullList and getEnableList return the
 * held list itself, so changes callers make to it show in every lookup until the next reload.
 */
package com.talromex.mway.mobilepartner.manager;

import android.content.Context;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.database.SecondNumberDataBase;
import com.talromex.mway.mobilepartner.model.SecondNumber;

import java.util.ArrayList;

public class SecondNumberManager {
	private static SecondNumberManager instance;
    private ArrayList<SecondNumber> list;
    public static final String CALL_TITLE = "95096";
    private static final String SMS_TITLE = "10658230";
    /**
     * The length of remote and local virtual number.
     */
    public static final int REMOTE_V_NUMBER_LENGTH = 13;

    public static SecondNumberManager getInstance() {
        if (instance == null)
            instance = new SecondNumberManager();
        return instance;
    }

    public SecondNumberManager() {
        reloadList();
    }

    public void reloadList() {
        list = SecondNumberDataBase.getInstance().getAllNumber();
    }

    public ArrayList<SecondNumber> getFullList() {
        return list;
    }

    /**
     * Keeps list order, so entry i here matches entry i of getFullList.
     */
    public ArrayList<String> getNumberList() {
        ArrayList<String> numberList = new ArrayList<String>();
        int size = getSize();
        for (int i = 0; i < size; i++) {
            numberList.add(list.get(i).getNumber());
        }
        return numberList;
    }

    /**
     * Returns the same list as getFullList, so hasEnableSecondNumber always agrees with
     * hasSecondNumber.
     */
    public ArrayList<SecondNumber> getEnableList() {
        return getFullList();
    }

    /**
     * Builds a new list of the entries whose type is 1, in list order.
     */
    public ArrayList<SecondNumber> getTrueTypeList() {
        ArrayList<SecondNumber> trueList = new ArrayList<SecondNumber>();
        int size = getSize();
        for (int i = 0; i < size; i++) {
            SecondNumber number = list.get(i);
            if (number.getType() == 1) {
                trueList.add(number);
            }
        }
        return trueList;
    }

    public int getSize() {
        return list.size();
    }

    public boolean hasSecondNumber() {
        return getSize() > 0;
    }

    public boolean hasEnableSecondNumber() {
        return getEnableList().size() > 0;
    }

    /**
     * Returns the number of the first entry with this index, or null if the list is empty or
     * nothing matches. index must not be null when the list has entries.
     */
    public String getNumberByIndex(String index) {
        int size = getSize();
        if (size > 0) {
            String number = null;
            for (int i = 0; i < size; i++) {
                SecondNumber snumber = list.get(i);
                if (index.equals(snumber.getIndex())) {
                    number = snumber.getNumber();
                    break;
                }
            }
            return number;
        }
        return null;
    }

    public String getTitleByIndex(String index) {
        int size = getSize();
        if (size > 0) {
            String title = null;
            for (int i = 0; i < size; i++) {
                SecondNumber snumber = list.get(i);
                if (index.equals(snumber.getIndex())) {
                    title = snumber.getTitle();
                    break;
                }
            }
            return title;
        }
        return null;
    }

    /**
     * Matches a stored number whether it was saved with or without the CALL_TITLE prefix.
     * "9509613912345678" is compared both as "13912345678" and as given, while "13912345678" is
     * compared both as given and as "9509613912345678". An empty list returns null before
     * originNumber is read.
     */
    public String getIndexByNumber(String originNumber) {
        int size = getSize();
        String numberWithTitle = originNumber;
        if (size > 0) {
            String index = null;
            String number = originNumber;
            if (number.startsWith(CALL_TITLE)) {
                number = originNumber.substring(CALL_TITLE.length());
            } else {
                numberWithTitle = CALL_TITLE + originNumber;
            }
            for (int i = 0; i < size; i++) {
                SecondNumber snumber = list.get(i);
                if (number.equals(snumber.getNumber())
                        || numberWithTitle.equals(snumber.getNumber())) {
                    index = snumber.getIndex();
                    break;
                }
            }
            return index;
        }
        return null;
    }

    public void makeCallBySecondNumber(String secondNumber, String number) {
        String index = getIndexByNumber(secondNumber);
        makeCallByIndex(index, number);
    }

    /**
     * CALL_TITLE is tested before the general "9" case because it also starts with "9"; in the
     * other order, "95096..." would lose only two characters. Any other number starting with "9"
     * loses its first two characters. With index "2" and number "13912345678", the dialed string
     * is "95096213912345678".
     */
    public void makeCallByIndex(String index, String number) {
        if (number.startsWith(CALL_TITLE)) {
            number = number.substring(CALL_TITLE.length());
        } else if (number.startsWith("9")) {
            number = number.substring(2);
        }
        Context context = MainApplication.getContext();
        number = CALL_TITLE + index + number;
        CallManager.callPhoneWithoutSelect(context, number);
    }

    public void sendSMSBySecondNumber(String secondNumber, String number) {
        String index = getIndexByNumber(secondNumber);
        sendSMSByIndex(index, number);
    }

    public void sendSMSBySecondNumber(String secondNumber, String number,
            String content) {
        String index = getIndexByNumber(secondNumber);
        sendSMSByIndex(index, number, content);
    }

    /**
     * Strips prefixes the same way as makeCallByIndex, but the dial string starts with SMS_TITLE.
     * This overload uses CallManager.sendMessage; the three-argument one also passes the message
     * content.
     */
    public void sendSMSByIndex(String index, String number) {
        if (number.startsWith(CALL_TITLE)) {
            number = number.substring(CALL_TITLE.length());
        } else if (number.startsWith("9")) {
            number = number.substring(2);
        }
        Context context = MainApplication.getContext();
        number = SMS_TITLE + index + number;
        CallManager.sendMessage(context, number);
    }

    public void sendSMSByIndex(String index, String number, String content) {
        if (number.startsWith(CALL_TITLE)) {
            number = number.substring(CALL_TITLE.length());
        } else if (number.startsWith("9")) {
            number = number.substring(2);
        }
        Context context = MainApplication.getContext();
        number = SMS_TITLE + index + number;
        CallManager.sendMessageWithoutSelect(context, number, content);
    }

    /**
     * Returns the single character after the prefix: "95096213912345678" gives "2", and
     * "9213912345678" gives "2". Strings shorter than 8 characters, and strings not starting with
     * "9", give null.
     */
    public static String getIndexByOriginNumber(String originNumber) {
        if (originNumber.length() < 8)
            return null;
        String index = null;
        if (originNumber.startsWith(CALL_TITLE)) {
            int index1 = CALL_TITLE.length();
            int index2 = index1 + 1;
            index = originNumber.substring(index1, index2);
        } else if (originNumber.startsWith("9")) {
            index = originNumber.substring(1, 2);
        }
        return index;
    }
}
