/*
 * Builds the XML request bodies, returned as strings, for subscribing to, querying and changing
 * several phone services, and maps numeric result codes to localized messages. Most builders read
 * the IMS user name from the RcsSettings singleton, strip a leading "+86", and put the remaining
 * number into the first element under the root, followed by fixed operation flags. Two builders
 * wrap their payload in a SOAP envelope instead, and getGetImsInfo reports the device model and
 * subscriber id taken from TelephonyManager. No state is kept between calls: each call reads the
 * settings afresh and builds a new buffer. getFailMessage turns a code into text, and showFailDlg
 * formats that text into a caller's message for a dialog.
 */
package com.talromex.mway.mobilepartner.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.telephony.TelephonyManager;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XdmUtil {

    /**
     * Body holds only the local number, e.g. a stored name "+8612345" becomes
     * <msisdn>12345</msisdn>. The stored user name must be non-null, because startsWith is called
     * on it directly.
     */
    public static String getPostSubCallReminder() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        // substring(3) drops exactly the three characters of "+86". A name with any other prefix,
        // such as "0086" or another country code, passes through unchanged.
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Returns exactly the subscribe body, so subscribe and unsubscribe carry identical XML.
     */
    public static String getPostUnsubCallReminder() {
        return getPostSubCallReminder();
    }

    /**
     * trueNumber selects the realorvirtur_value written after msisdn: "01" when true, "02" when
     * false.
     */
    public static String getPostSubFHM(boolean trueNumber) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        String s = trueNumber ? "01" : "02";
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("<realorvirtur_value>");
        buf.append(s);
        buf.append("</realorvirtur_value>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Same XML as getPostSubCallReminder, built separately here.
     */
    public static String getPostUnsubFHM() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Same as getPostSubFHM plus addordel_value fixed at "01". getPostDelFHM writes "02" into the
     * same element.
     */
    public static String getPostAddFHM(boolean trueNumber) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        String s = trueNumber ? "01" : "02";
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("<realorvirtur_value>");
        buf.append(s);
        buf.append("</realorvirtur_value>");
        buf.append("<addordel_value>");
        buf.append("01");
        buf.append("</addordel_value>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * number must be non-null because startsWith is called on it. Unlike the add body, no
     * realorvirtur_value is sent; trueNumber only shapes num_value.
     */
    public static String getPostDelFHM(String number, boolean trueNumber) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }

        // Trace: with trueNumber false, "123" becomes "95096123", while an already prefixed
        // "95096123" is kept as is. With trueNumber true the number passes unchanged, even without
        // the prefix.
        String s = (!trueNumber && !number.startsWith("95096")) ? "95096" + number : number;
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("<addordel_value>");
        buf.append("02");
        buf.append("</addordel_value>");
        buf.append("<num_value>");
        buf.append(s);
        buf.append("</num_value>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Query body carries only the local number.
     */
    public static String getPostQueryFHMString() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * number goes into fhm as given, with no escaping, so it must already be valid XML text. The
     * open and close bodies differ only in the oper value.
     */
    public static String getPostOpenFHM(String number) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("<fhm>");
        buf.append(number);
        buf.append("</fhm>");
        buf.append("<oper>2</oper>");//2：打开
        buf.append("</root>");
        return buf.toString();
    }

    public static String getPostCloseFHM(String number) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("<fhm>");
        buf.append(number);
        buf.append("</fhm>");
        buf.append("<oper>1</oper>");//1：关闭
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Carries only the local number, the same XML as the call reminder bodies.
     */
    public static String getPostQueryLDTXToday() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * The 3-day query and the week query return the same body as today; no time span appears in
     * the XML.
     */
    public static String getPostQueryLDTX3Day() {
        return getPostQueryLDTXToday();
    }

    public static String getPostQueryLDTXWeek() {
        return getPostQueryLDTXToday();
    }

    /**
     * Case 1 and the default both return order_snumber_fail_message, so every code yields that
     * same text.
     */
    public static String getErrorMessageByCode(Context context, int code) {
        String message;
        switch (code) {
            case 1:
                message = context.getString(R.string.order_snumber_fail_message);
                break;
            default:
                message = context.getString(R.string.order_snumber_fail_message);
                break;
        }
        return message;
    }

    /**
     * Uses a getimsinforeq root with no standalone attribute and does not read RcsSettings. The
     * values are joined by string concatenation, so a null subscriber id appears as the literal
     * text "null".
     */
    public static String getGetImsInfo() {
        StringBuffer content = new StringBuffer();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        content.append("<getimsinforeq>");
        String model = Build.MODEL;
        // Taken from the application context, so a caller needs no Activity.
        TelephonyManager mTelephonyMgr = (TelephonyManager) MainApplication.getContext()
                .getSystemService(
                        Context.TELEPHONY_SERVICE);
        String imsi = mTelephonyMgr.getSubscriberId();
        content.append("<imsi>" + imsi + "</imsi>");
        content.append("<UEType>" + model + "</UEType>");
        content.append("</getimsinforeq>");
        return content.toString();
    }

    /**
     * Puts the number in a MOBILE element rather than msisdn, followed by a fixed ACTIONCODE
     * literal.
     */
    public static String getPostQueryRoamingTone() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<MOBILE>");
        buf.append(myNum);
        buf.append("</MOBILE>");
        buf.append("<ACTIONCODE>");
        buf.append("JYMYCLRZ");
        buf.append("</ACTIONCODE>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Same as the plain msisdn body plus serviceid_value fixed at 202.
     */
    public static String getPostSubNormalRoamingTone() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("<serviceid_value>202</serviceid_value>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Carries only the local number.
     */
    public static String getPostSubRoamingTone() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }
        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<root>");
        buf.append("<msisdn>");
        buf.append(myNum);
        buf.append("</msisdn>");
        buf.append("</root>");
        return buf.toString();
    }

    /**
     * Builds a SOAP envelope for the TTSByDiyUser operation, with text as the TTS content and the
     * local number as PhoneNumber.
     */
    public static String getPostListenRoamingTone(String text) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }

        // The pattern gives 14 digits down to the second, in the device's default time zone, so
        // sessionid is those digits followed by the local number. Two calls within the same second
        // produce the same id.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sDateFormat.format(new Date());
        String sessionid = date + myNum;

        StringBuffer buf = new StringBuffer();

        // Declares lowercase utf-8 and no standalone attribute, unlike the root-based bodies.
        buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buf.append(
                        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        buf.append("<soap:Body>");
        buf.append("<TTSByDiyUser xmlns=\"http://tempuri.org/\">");
        buf.append("<ttsEvt>");
        buf.append("<AuthentAccount>");
        buf.append("YOUR_AUTH_ACCOUNT");
        buf.append("</AuthentAccount>");
        buf.append("<AuthentPwd>");
        buf.append("YOUR_AUTH_PASSWORD");
        buf.append("</AuthentPwd>");
        buf.append("<OperateTypeNo>");
        buf.append("5");
        buf.append("</OperateTypeNo>");
        buf.append("<TTSText>");
        // htmlEncode escapes characters such as <, > and &, so user text cannot break the
        // envelope's structure.
        buf.append(TextUtils.htmlEncode(text));
        buf.append("</TTSText>");
        // Optional TTS parameters are sent as empty self-closing elements.
        buf.append(
                "<SpeakerNo /><SpeakerLoud /><AudioBPS /><SpeakerRate /><BgAudioUrl />");
        buf.append("<SessionID>");
        buf.append(sessionid);
        buf.append("</SessionID>");
        buf.append("<PhoneNumber>");
        buf.append(myNum);
        buf.append("</PhoneNumber>");
        buf.append("</ttsEvt></TTSByDiyUser></soap:Body></soap:Envelope>");
        return buf.toString();
    }

    /**
     * Builds a SOAP envelope for SetDiyRingByDiyUser. text goes into WorksUrl as given, without
     * the htmlEncode step used by the listen builder, so it must already be valid XML text.
     */
    public static String getPostSubmitRoamingTone(String text) {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }

        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buf.append(
                        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        buf.append("<soap:Body>");
        buf.append("<SetDiyRingByDiyUser xmlns=\"http://tempuri.org/\">");
        buf.append("<setDiyRingEvt>");
        buf.append("<AuthentAccount>");
        buf.append("YOUR_AUTH_ACCOUNT");
        buf.append("</AuthentAccount>");
        buf.append("<AuthentPwd>");
        buf.append("YOUR_AUTH_PASSWORD");
        buf.append("</AuthentPwd>");
        buf.append("<OperateTypeNo>");
        buf.append("5");
        buf.append("</OperateTypeNo>");

        buf.append("<WorksUrl>");
        buf.append(text);
        buf.append("</WorksUrl>");

        buf.append("<ProgNo>");
        // StringBuffer.append(int) writes the decimal digits, so this appends "3002"; the
        // WorksType below likewise becomes "1".
        buf.append(3002);
        buf.append("</ProgNo>");

        buf.append("<WorksName/>");
        buf.append("<WorksType>");
        buf.append(1);
        buf.append("</WorksType>");

        buf.append("<PhoneNumber>");
        buf.append(myNum);
        buf.append("</PhoneNumber>");
        buf.append("</setDiyRingEvt></SetDiyRingByDiyUser></soap:Body></soap:Envelope>");
        return buf.toString();
    }

    /**
     * Known codes map to their own string resources, and -1 maps to code_null. Any other code uses
     * code_default as a format pattern, e.g. 7 gives that pattern formatted with 7. A pattern with
     * no specifier simply leaves the number out.
     */
    public static String getFailMessage(Context context, int errorCode) {
        String message;
        switch (errorCode) {
            case -1:
                message = context.getString(R.string.code_null);
                break;
            case 1:
                message = context.getString(R.string.code_1);
                break;
            case 2:
                message = context.getString(R.string.code_2);
                break;
            case 3:
                message = context.getString(R.string.code_3);
                break;
            case 4:
                message = context.getString(R.string.code_4);
                break;
            case 5:
                message = context.getString(R.string.code_5);
                break;
            case 50:
                message = context.getString(R.string.code_50);
                break;
            case 51:
                message = context.getString(R.string.code_51);
                break;
            case 104:
                message = context.getString(R.string.code_104);
                break;
            case 105:
                message = context.getString(R.string.code_105);
                break;
            default:
                message = String.format(context.getString(R.string.code_default), errorCode);
                break;
        }

        return message;
    }

    /**
     * msg is a format pattern whose first specifier receives the failure text. For example, "Order
     * failed: %s" with code 2 yields "Order failed: " followed by the code_2 text. The title, that
     * text, R.string.ok and a null last argument are passed to AlertDialogUtil.showCancel.
     */
    public static void showFailDlg(Context context, String title, String msg,
            int errorCode) {
        AlertDialogUtil.showCancel(context, title, String.format(msg, getFailMessage(context, errorCode)), R.string.ok, null);
    }
}
