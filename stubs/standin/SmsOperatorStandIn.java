package standin;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the operator's side of the SMS service dialogue (short codes 10658267 and 10086),
 * which no test machine can reach. The run or test hands it each SMS the phone sends
 * ({@link #onSmsSent}); it files the operator's reply in the SMS inbox (SmsProviderStandIn) with
 * the short code as the sender, where LoginManager's observer reads it.
 * <p>
 * It is the billing side, so it answers UNPAID: "mm" gets "not ordered", an order ("ktigt",
 * "ktigt5", "ktigt10") gets the confirm question, and the confirming "是" never completes it (no
 * account is sent). Only a test may mark a number paid ({@link #setPaidForTests}); then "mm" and a
 * first confirmed order bring the account (number and password), a confirmed order of another
 * plan brings "change accepted", and an order of the plan already held brings "don't order again".
 * A number that already has the service (its IMS account on the business server: it has logged
 * in) holds a plan, so its first confirmed order is a change too.
 */
public class SmsOperatorStandIn {
    /** Where "mm" (check order) goes. */
    public static final String CHECK_ADDRESS = "10658267";
    /** Where orders and their confirmation go. */
    public static final String ORDER_ADDRESS = "10086";

    public static final String REPLY_NOT_ORDERED = "尊敬的客户，您还未开通I沟通业务。";
    public static final String REPLY_ORDER_CONFIRM = "尊敬的客户，您即将开通I沟通业务（%s），请回复“是”确认订购。";
    public static final String REPLY_ORDER_NOT_DONE = "尊敬的客户，您的订购未能完成。";
    public static final String REPLY_ACCOUNT = "您的号码：%s，您的I沟通业务登录密码：%s，请妥善保管。";
    public static final String REPLY_PACKAGE_CHANGED = "尊敬的客户，您的套餐变更请求已成功受理。";
    public static final String REPLY_PACKAGE_NO_CHANGED = "尊敬的客户，您已订购该套餐，请不要重复订购。";

    private static final Uri INBOX = Uri.parse("content://sms/inbox");

    private final Context context;
    /** The number of the phone that sends to the operator. */
    private final String phoneNumber;
    /** The business server, which knows the numbers that have the service. */
    private final XdmServerStandIn server;
    /** Paid numbers (without "+86") to their passwords; set only by tests. */
    private final Map<String, String> paid = new HashMap<String, String>();
    /** Paid numbers to the plan they hold, once an order of theirs was confirmed. */
    private final Map<String, String> plans = new HashMap<String, String>();
    /** The order waiting for "是", or null. */
    private String pendingOrder;

    public SmsOperatorStandIn(Context context, String phoneNumber, XdmServerStandIn server) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.server = server;
    }

    /**
     * TEST ONLY: the operator takes the number as having paid for the service, with this login
     * password.
     */
    public void setPaidForTests(String number, String password) {
        paid.put(bare(number), password);
    }

    /**
     * Takes one SMS the phone sent and files the operator's reply, if any. Messages to other
     * numbers are not the operator's.
     */
    public void onSmsSent(String destination, String body) {
        String me = bare(phoneNumber);
        String password = paid.get(me);
        body = body == null ? "" : body.trim();
        if (CHECK_ADDRESS.equals(destination) && body.equalsIgnoreCase("mm")) {
            if (password != null) {
                reply(CHECK_ADDRESS, String.format(REPLY_ACCOUNT, me, password));
            } else {
                reply(CHECK_ADDRESS, REPLY_NOT_ORDERED);
            }
        } else if (ORDER_ADDRESS.equals(destination) && body.toLowerCase().startsWith("ktigt")) {
            String order = body.toLowerCase();
            if (password != null && order.equals(plans.get(me))) {
                reply(ORDER_ADDRESS, REPLY_PACKAGE_NO_CHANGED);
            } else {
                pendingOrder = order;
                reply(ORDER_ADDRESS, String.format(REPLY_ORDER_CONFIRM, order));
            }
        } else if (ORDER_ADDRESS.equals(destination) && body.equals("是")
                && pendingOrder != null) {
            String order = pendingOrder;
            pendingOrder = null;
            if (password == null) {
                reply(ORDER_ADDRESS, REPLY_ORDER_NOT_DONE);
            } else if (plans.put(me, order) == null && !server.hasImsAccount(me)) {
                reply(ORDER_ADDRESS, String.format(REPLY_ACCOUNT, me, password));
            } else {
                reply(ORDER_ADDRESS, REPLY_PACKAGE_CHANGED);
            }
        }
    }

    private void reply(String from, String text) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", text);
        v.put("date", System.currentTimeMillis());
        v.put("read", 0);
        context.getContentResolver().insert(INBOX, v);
    }

    private static String bare(String number) {
        if (number != null && number.startsWith("+86")) {
            return number.substring(3);
        }
        return number;
    }
}
