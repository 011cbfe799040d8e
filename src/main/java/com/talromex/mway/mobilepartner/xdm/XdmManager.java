package com.talromex.mway.mobilepartner.xdm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.HttpClientManager;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.UpdateManager;
import com.talromex.mway.mobilepartner.model.BackupResult;
import com.talromex.mway.mobilepartner.model.CallReminder;
import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.model.IMSInfo;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.parser.GetFHMHandler;
import com.talromex.mway.mobilepartner.parser.MyInfoHandler;
import com.talromex.mway.mobilepartner.parser.RecoveryHandler;
import com.talromex.mway.mobilepartner.parser.ResultHandler;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.AES;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.RoamingRingtoneUtil;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.XdmUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Client of the operator's business (XDM) server at RcsSettings' XdmServerAddr ("host:port"),
 * over HTTP with Basic authentication by XdmServerLogin / XdmServerPassword (getMyPassword needs
 * only the login). Every call blocks, so callers run it on a worker thread; none throws, and each
 * returns a Result, never null. Result codes, as the callers read them:
 * <ul>
 * <li>HTTP status (200 = ok) for the account, profile, photo, image, place and backup calls;</li>
 * <li>the reply's business code (0 = ok) for the post* calls: second numbers (FHM), call
 * reminder (LDTX) and roaming ring tone;</li>
 * <li>-1 when no reply came or the reply could not be read.</li>
 * </ul>
 * On failure the data is an error text (getPlace: ""). Each server operation has its own path,
 * named by the constants below; the business calls send the bodies XdmUtil builds and read
 * {@code <responseCode>} and {@code <responseMessage>} from the reply.
 */
public class XdmManager {

    private static final String CONTENT_XML = "text/xml; charset=utf-8";
    private static final String CONTENT_TEXT = "text/plain; charset=utf-8";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // account and profile
    private static final String PATH_IMS_INFO = "/xdm/imsinfo";
    private static final String PATH_GET_PASSWORD = "/xdm/getpassword";
    private static final String PATH_PASSWORD = "/xdm/password";
    private static final String PATH_TERM_INFO = "/xdm/terminfo";
    private static final String PATH_CONTACT_STATUS = "/xdm/contactstatus";
    private static final String PATH_PROFILE = "/xdm/profile";
    private static final String PATH_PHOTO = "/xdm/photo";
    private static final String PATH_IMAGE = "/xdm/image";
    private static final String PATH_PLACE = "/xdm/place";
    private static final String PATH_BACKUP = "/xdm/backup";
    private static final String PATH_RECOVERY = "/xdm/recovery";
    // call reminder
    private static final String PATH_LDTX_SUB = "/xdm/ldtx/sub";
    private static final String PATH_LDTX_UNSUB = "/xdm/ldtx/unsub";
    private static final String PATH_LDTX_TODAY = "/xdm/ldtx/query/today";
    private static final String PATH_LDTX_THREE_DAY = "/xdm/ldtx/query/threeday";
    private static final String PATH_LDTX_WEEK = "/xdm/ldtx/query/week";
    // second numbers
    private static final String PATH_FHM_SUB = "/xdm/fhm/sub";
    private static final String PATH_FHM_UNSUB = "/xdm/fhm/unsub";
    private static final String PATH_FHM_ADD = "/xdm/fhm/add";
    private static final String PATH_FHM_DEL = "/xdm/fhm/del";
    private static final String PATH_FHM_OPEN = "/xdm/fhm/open";
    private static final String PATH_FHM_CLOSE = "/xdm/fhm/close";
    private static final String PATH_FHM_QUERY = "/xdm/fhm/query";
    // roaming ring tone
    private static final String PATH_RING_QUERY = "/xdm/ringtone/query";
    private static final String PATH_RING_SUB = "/xdm/ringtone/sub";
    private static final String PATH_RING_SUB_NORMAL = "/xdm/ringtone/subnormal";
    private static final String PATH_RING_UNSUB = "/xdm/ringtone/unsub";
    private static final String PATH_RING_LISTEN = "/xdm/ringtone/listen";
    private static final String PATH_RING_SUBMIT = "/xdm/ringtone/submit";
    // OMA resource lists: GET all lists; PUT adds an entry to /<list>, DELETE /<list>?uri= removes
    private static final String PATH_RESOURCE_LISTS = "/xdm/resource-lists";

    private static XdmManager instance;

    private HttpClientManager http = new HttpClientManager();

    /**
     * Seq of the contact-status requests, counted from init().
     */
    private int statusSeq = 0;

    public static synchronized XdmManager getInstance() {
        if (instance == null) {
            instance = new XdmManager();
        }
        return instance;
    }

    /**
     * Called at the start of each login: the AES key belongs to the account that fetched it, so it
     * is dropped until getIMSInfo hands the new one over.
     */
    public void init() {
        AES.setKey(null);
        statusSeq = 0;
    }

    // ================== account ==================

    /**
     * POST PATH_IMS_INFO with XdmUtil.getGetImsInfo(). On 200 the data is the IMSInfo (realm,
     * proxy host and port, IMS password) and the reply's key becomes the AES key.
     */
    public Result getIMSInfo() {
        return call("POST", PATH_IMS_INFO, CONTENT_XML, XdmUtil.getGetImsInfo(), reply -> {
            Document doc = parse(reply);
            IMSInfo info = new IMSInfo();
            info.setRealm(text(doc, "realm"));
            info.setHost(text(doc, "host"));
            info.setPort(text(doc, "port"));
            info.setPassword(text(doc, "password"));
            if (TextUtils.isEmpty(info.getRealm()) || TextUtils.isEmpty(info.getHost())
                    || TextUtils.isEmpty(info.getPort()) || info.getPassword() == null) {
                return parseFail();
            }
            String key = text(doc, "key");
            if (!TextUtils.isEmpty(key)) {
                AES.setKey(key);
            }
            return ok(200, info);
        });
    }

    /**
     * POST PATH_GET_PASSWORD: the server sends the account's password by SMS. Called before login,
     * so only the login (number) is checked, not the password.
     */
    public Result getMyPassword() {
        return status(request("POST", PATH_GET_PASSWORD, null, null));
    }

    /**
     * POST PATH_PASSWORD with {@code <root><password>..</password></root>}: the new password
     * replaces the one the request is authenticated with.
     */
    public Result putIgtPassword(String newPassword) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><password>"
                + escape(newPassword) + "</password></root>";
        return status(request("POST", PATH_PASSWORD, CONTENT_XML, body));
    }

    /**
     * POST PATH_TERM_INFO: the terminal's model, system and app version.
     */
    public Result putTermInfo() {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><terminfo><UEType>"
                + escape(Build.MODEL) + "</UEType><phoneSys>android "
                + escape(Build.VERSION.RELEASE) + "</phoneSys><appVersion>"
                + escape(UpdateManager.getNowVersionName()) + "</appVersion></terminfo>";
        return status(request("POST", PATH_TERM_INFO, CONTENT_XML, body));
    }

    /**
     * POST PATH_CONTACT_STATUS with the full list of the address book's numbers
     * (PersonManager.getContactStringToGetState, AES + Base64; EditType "0" = the whole list),
     * so the server reports their presence. The states themselves arrive as SIP NOTIFYs.
     */
    public Result refreshAllContactFromNet() {
        String body = PersonManager.getInstance().getContactStringToGetState(++statusSeq, "0");
        if (body == null) {
            return fail(-1);
        }
        return status(request("POST", PATH_CONTACT_STATUS, CONTENT_TEXT, body));
    }

    // ================== profile, photos, images, places ==================

    /**
     * GET PATH_PROFILE?number=: on 200 the data is the ContactInfo (parser.MyInfoHandler).
     */
    public Result downloadContactInfo(String number) {
        // the own number, read from RcsSettings, may be null: it is then sent as "null"
        String query = number == null ? null : StringUtils.encodeStr(number);
        return call("GET", PATH_PROFILE + "?number=" + query, null, null,
                reply -> ok(200, saxParse(reply, new MyInfoHandler())));
    }

    /**
     * PUT PATH_PROFILE with the {@code <presence>} body MyInfoManager builds from info.
     */
    public Result uploadMyInfo(ContactInfo info) {
        String body = MyInfoManager.getInstance().getString(info);
        return status(request("PUT", PATH_PROFILE, CONTENT_XML, body));
    }

    /**
     * PUT PATH_PHOTO with the pres-content document; on success the data is the photo's new etag.
     */
    public Result uploadMyPhoto(String data) {
        return textReply(request("PUT", PATH_PHOTO, CONTENT_XML, data), "etag");
    }

    /**
     * GET PATH_PHOTO?number=: on 200 the data is the contact's photo as a Bitmap.
     */
    public Result downloadContactPhoto(String number) {
        return bitmapReply(request("GET", PATH_PHOTO + "?number=" + StringUtils.encodeStr(number),
                null, null));
    }

    /**
     * POST PATH_IMAGE with the pres-content document of a chat image; on success the data is the
     * image's URL, whose text after the last '=' is the image's name.
     */
    public Result sendPhoto(String data) {
        return textReply(request("POST", PATH_IMAGE, CONTENT_XML, data), "url");
    }

    /**
     * GET of a chat image, by the URL sendPhoto gave or by its name (PATH_IMAGE?name=); on 200 the
     * data is the Bitmap. Only a URL on XdmServerAddr gets the account's credentials.
     */
    public Result downloadImage(String name) {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            if (xdmAddr().equalsIgnoreCase(nonNull(Uri.parse(name).getEncodedAuthority()))) {
                return bitmapReply(requestUrl("GET", name, null, null));
            }
            return bitmapReply(http.httpRequest("GET", name, null, null, null, null));
        }
        return bitmapReply(request("GET", PATH_IMAGE + "?name=" + StringUtils.encodeStr(name),
                null, null));
    }

    /**
     * GET PATH_PLACE?number= with the first digits of a number; the data is the place's name, ""
     * when it is unknown or the request failed (PlaceManager stores the data as the place).
     */
    public Result getPlace(String headNumber) {
        Result result = call("GET", PATH_PLACE + "?number=" + StringUtils.encodeStr(headNumber),
                null, null, reply -> ok(200, nonNull(text(parse(reply), "place"))));
        if (result.getCode() != 200) {
            result.setData("");
        }
        return result;
    }

    // ================== backup ==================

    /**
     * POST PATH_BACKUP with the address book (PersonManager.getContactStringToBackup, AES +
     * Base64). On 200 the data is the BackupResult read from
     * {@code <result>, <successNum>, <failNum>} and one {@code <failItem>} (PN, id, reason) per
     * failed item.
     */
    public Result backupContact() {
        String body = PersonManager.getInstance().getContactStringToBackup();
        return call("POST", PATH_BACKUP, CONTENT_TEXT, body, reply -> {
            Document doc = parse(reply);
            BackupResult backup = new BackupResult();
            backup.setResult(nonNull(text(doc, "result")));
            backup.setsNumber(nonNull(text(doc, "successNum")));
            backup.setfNumber(nonNull(text(doc, "failNum")));
            NodeList items = doc.getElementsByTagNameNS("*", "failItem");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                backup.addFailNumber(nonNull(text(item, "PN")),
                        nonNull(text(item, "id")), nonNull(text(item, "reason")));
            }
            return ok(200, backup);
        });
    }

    /**
     * GET PATH_RECOVERY: on 200 the data is the backed-up contacts, an
     * ArrayList&lt;RecoveryContact&gt; (parser.RecoveryHandler), empty when nothing was backed up.
     */
    public Result recoveryContact() {
        return call("GET", PATH_RECOVERY, null, null,
                reply -> ok(200, saxParse(reply, new RecoveryHandler())));
    }

    // ================== second numbers (FHM) ==================

    public Result postSubFHM(boolean trueNumber) {
        return business(PATH_FHM_SUB, XdmUtil.getPostSubFHM(trueNumber));
    }

    public Result postUnsubFHM() {
        return business(PATH_FHM_UNSUB, XdmUtil.getPostUnsubFHM());
    }

    public Result postAddFHM(boolean trueNumber) {
        return business(PATH_FHM_ADD, XdmUtil.getPostAddFHM(trueNumber));
    }

    public Result postDelFHM(String number, boolean trueNumber) {
        return business(PATH_FHM_DEL, XdmUtil.getPostDelFHM(number, trueNumber));
    }

    public Result postOpenFHM(String number) {
        return business(PATH_FHM_OPEN, XdmUtil.getPostOpenFHM(number));
    }

    public Result postCloseFHM(String number) {
        return business(PATH_FHM_CLOSE, XdmUtil.getPostCloseFHM(number));
    }

    /**
     * The reply's recordList entries replace the stored second numbers (parser.GetFHMHandler),
     * but only when a whole reply came with responseCode 0.
     */
    public Result postQueryFHM() {
        return call("POST", PATH_FHM_QUERY, CONTENT_XML, XdmUtil.getPostQueryFHMString(),
                reply -> (Result) saxParse(reply, new GetFHMHandler()));
    }

    // ================== call reminder (LDTX) ==================

    public Result postSubCallReminder() {
        Result result = business(PATH_LDTX_SUB, XdmUtil.getPostSubCallReminder());
        if (result.getCode() == 0) {
            CallReminderUtil.setHasOrder(true);
        }
        return result;
    }

    public Result postUnsubCallReminder() {
        return business(PATH_LDTX_UNSUB, XdmUtil.getPostUnsubCallReminder());
    }

    /**
     * Missed calls of the scope (CallReminderUtil.SCOPE_*): on code 0 the data is an
     * ArrayList&lt;CallReminder&gt; read from the reply's {@code <record>} entries (number, time
     * yyMMddHHmm). A reply also sets CallReminderUtil's order flag: 0 = ordered, else not (1).
     */
    public Result postQueryLDTX(int scope) {
        String path;
        String body;
        switch (scope) {
            case CallReminderUtil.SCOPE_THREE_DAY:
                path = PATH_LDTX_THREE_DAY;
                body = XdmUtil.getPostQueryLDTX3Day();
                break;
            case CallReminderUtil.SCOPE_WEEK:
                path = PATH_LDTX_WEEK;
                body = XdmUtil.getPostQueryLDTXWeek();
                break;
            default:
                path = PATH_LDTX_TODAY;
                body = XdmUtil.getPostQueryLDTXToday();
                break;
        }
        return call("POST", path, CONTENT_XML, body, reply -> {
            Document doc = parse(reply);
            Result result = businessResult(doc);
            CallReminderUtil.setHasOrder(result.getCode() == 0);
            if (result.getCode() == 0) {
                ArrayList<CallReminder> list = new ArrayList<CallReminder>();
                NodeList records = doc.getElementsByTagNameNS("*", "record");
                for (int i = 0; i < records.getLength(); i++) {
                    Element record = (Element) records.item(i);
                    CallReminder call = new CallReminder();
                    call.setNumber(nonNull(text(record, "number")));
                    call.setTime(nonNull(text(record, "time")));
                    list.add(call);
                }
                result.setData(list);
            }
            return result;
        });
    }

    // ================== roaming ring tone ==================

    /**
     * 0 = may order, 6160 = a normal ring tone must be ordered first, 3023 = already ordered. A
     * reply sets RoamingRingtoneUtil's order flag (3023 = ordered).
     */
    public Result postQueryRoamingTone() {
        return call("POST", PATH_RING_QUERY, CONTENT_XML, XdmUtil.getPostQueryRoamingTone(),
                reply -> {
                    Result result = businessResult(parse(reply));
                    RoamingRingtoneUtil.setHasOrder(
                            RoamingRingtoneUtil.isCodeHasOrder(result.getCode()));
                    return result;
                });
    }

    public Result postSubRoamingTone() {
        return business(PATH_RING_SUB, XdmUtil.getPostSubRoamingTone());
    }

    public Result postSubNormalRingTone() {
        return business(PATH_RING_SUB_NORMAL, XdmUtil.getPostSubNormalRoamingTone());
    }

    /**
     * Sends the same {@code <root><msisdn>} body as the order.
     */
    public Result postUnSubRoamingTone() {
        return business(PATH_RING_UNSUB, XdmUtil.getPostSubRoamingTone());
    }

    /**
     * SOAP TTSByDiyUser: on ResultCode 0 the data is the URL of the spoken text (WorksUrl), else
     * the ResultMsg.
     */
    public Result postListenRoamingTone(String text) {
        return soap(PATH_RING_LISTEN, XdmUtil.getPostListenRoamingTone(text), "WorksUrl");
    }

    /**
     * SOAP SetDiyRingByDiyUser: sets the media URL as the ring tone; 0 (or 3023 when it already
     * is) and the ResultMsg.
     */
    public Result postSubmitRoamingTone(String mediaUrl) {
        return soap(PATH_RING_SUBMIT, XdmUtil.getPostSubmitRoamingTone(mediaUrl), null);
    }

    // ================== OMA resource lists ==================

    /**
     * PUT PATH_RESOURCE_LISTS/listName with {@code <entry uri=".."><display-name>}. listName is
     * given already %-encoded.
     */
    public boolean addContactToGroup(String uri, String name, String listName) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry uri=\"" + escape(uri)
                + "\"><display-name>" + escape(name) + "</display-name></entry>";
        int code = request("PUT", PATH_RESOURCE_LISTS + "/" + listName, CONTENT_XML, body)
                .getCode();
        return code == 200 || code == 201;
    }

    /**
     * DELETE PATH_RESOURCE_LISTS/listName?uri=: false when the entry was not in the list.
     */
    public boolean removeContactFromGroup(String uri, String listName) {
        return request("DELETE", PATH_RESOURCE_LISTS + "/" + listName + "?uri="
                + StringUtils.encodeStr(uri), null, null).getCode() == 200;
    }

    /**
     * GET PATH_RESOURCE_LISTS: every {@code <list name>} with its {@code <entry uri>}s; empty when
     * the request failed.
     */
    public List<Group> getGroupsWithOma() {
        List<Group> groups = new ArrayList<Group>();
        Result reply = request("GET", PATH_RESOURCE_LISTS, null, null);
        if (reply.getCode() != 200) {
            return groups;
        }
        try {
            NodeList lists = parse(reply).getElementsByTagNameNS("*", "list");
            for (int i = 0; i < lists.getLength(); i++) {
                Element list = (Element) lists.item(i);
                Group group = new Group();
                for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "entry".equals(n.getLocalName())) {
                        group.getContacts().add(new Contact(((Element) n).getAttribute("uri")));
                    }
                }
                groups.add(group);
            }
        } catch (Exception e) {
            LogHelper.trace("getGroupsWithOma:" + e);
        }
        return groups;
    }

    // ================== helpers ==================

    /**
     * A request to a path on XdmServerAddr, or, while no login has saved it (the first run's
     * terminal info), on the address that login saves.
     */
    private Result request(String method, String path, String contentType, String body) {
        return requestUrl(method, "http://" + xdmAddr() + path, contentType, body);
    }

    /** XdmServerAddr, or the address that login saves while none is saved. */
    private static String xdmAddr() {
        RcsSettings settings = RcsSettings.getInstance();
        String addr = settings == null ? null : settings.getUserProfileXdmServer();
        if (TextUtils.isEmpty(addr)) {
            addr = System.getProperty(LoginManager.XDM_ADDR_PROPERTY, LoginManager.DEFAULT_ADDR);
        }
        return addr;
    }

    /**
     * A request with XdmServerLogin / XdmServerPassword.
     */
    private Result requestUrl(String method, String url, String contentType, String body) {
        String user = null;
        String password = null;
        RcsSettings settings = RcsSettings.getInstance();
        if (settings != null) {
            user = nonNull(settings.getUserProfileXdmLogin());
            password = settings.getUserProfileXdmPassword();
        }
        return http.httpRequest(method, url, contentType, body == null ? null : body.getBytes(UTF8),
                user, password);
    }

    /**
     * Reads a 200 reply into the call's Result; throws when the reply cannot be read.
     */
    private interface Reader {
        Result read(Result reply) throws Exception;
    }

    /**
     * A request whose 200 reply the reader reads; any other status fails with its code, and a
     * reply the reader cannot read is a parse failure.
     */
    private Result call(String method, String path, String contentType, String body,
            Reader reader) {
        Result reply = request(method, path, contentType, body);
        if (reply.getCode() != 200) {
            return fail(reply.getCode());
        }
        try {
            return reader.read(reply);
        } catch (Exception e) {
            LogHelper.trace(path + ":" + e);
            return parseFail();
        }
    }

    /**
     * A business request: on a reply, its responseCode and responseMessage.
     */
    private Result business(String path, String body) {
        return call("POST", path, CONTENT_XML, body, reply -> businessResult(parse(reply)));
    }

    private static Result businessResult(Document doc) {
        Result result = new Result();
        result.setCode(Integer.parseInt(text(doc, "responseCode")));
        result.setData(nonNull(text(doc, "responseMessage")));
        return result;
    }

    /**
     * A SOAP request: code = ResultCode; data = the okElement's text on 0 (when named), else
     * ResultMsg.
     */
    private Result soap(String path, String body, String okElement) {
        return call("POST", path, CONTENT_XML, body, reply -> {
            Document doc = parse(reply);
            Result result = new Result();
            result.setCode(Integer.parseInt(text(doc, "ResultCode")));
            if (result.getCode() == 0 && okElement != null) {
                result.setData(nonNull(text(doc, okElement)));
            } else {
                result.setData(nonNull(text(doc, "ResultMsg")));
            }
            return result;
        });
    }

    /**
     * The HTTP status; on failure with the error text.
     */
    private static Result status(Result reply) {
        if (reply.getCode() >= 200 && reply.getCode() < 300) {
            return ok(reply.getCode(), "");
        }
        return fail(reply.getCode());
    }

    /**
     * On 2xx, the text of one element of the reply.
     */
    private static Result textReply(Result reply, String element) {
        if (reply.getCode() < 200 || reply.getCode() >= 300) {
            return fail(reply.getCode());
        }
        try {
            String value = text(parse(reply), element);
            if (TextUtils.isEmpty(value)) {
                return parseFail();
            }
            return ok(reply.getCode(), value);
        } catch (Exception e) {
            LogHelper.trace(element + ":" + e);
            return parseFail();
        }
    }

    /**
     * On 200, the reply's bytes as a Bitmap.
     */
    private static Result bitmapReply(Result reply) {
        if (reply.getCode() != 200) {
            return fail(reply.getCode());
        }
        byte[] bytes = (byte[]) reply.getData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return parseFail();
        }
        return ok(200, bitmap);
    }

    private static Result ok(int code, Object data) {
        Result result = new Result();
        result.setCode(code);
        result.setData(data);
        return result;
    }

    /**
     * The code with XdmUtil's text for it: -1 = no reply (code_null), an HTTP status goes into
     * code_default.
     */
    private static Result fail(int code) {
        Result result = new Result();
        result.setCode(code);
        Context context = MainApplication.getContext();
        result.setData(context == null ? "error " + code : XdmUtil.getFailMessage(context, code));
        return result;
    }

    private static Result parseFail() {
        Result result = new Result();
        result.setCode(-1);
        Context context = MainApplication.getContext();
        result.setData(context == null ? "parse error" : context.getString(R.string.parse_error));
        return result;
    }

    private static Document parse(Result reply) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // parser does not support this feature
        }
        return factory.newDocumentBuilder().parse(
                new ByteArrayInputStream((byte[]) reply.getData()));
    }

    /**
     * With a namespace-aware reader, so that the handlers' localName is set; the handler's result.
     */
    private static Object saxParse(Result reply, ResultHandler handler) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // parser does not support these features
        }
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new ByteArrayInputStream((byte[]) reply.getData())));
        return handler.getResult();
    }

    /**
     * Trimmed text of the first element with this local name in a Document or under an Element,
     * or null.
     */
    private static String text(Node scope, String localName) {
        NodeList list = scope instanceof Document
                ? ((Document) scope).getElementsByTagNameNS("*", localName)
                : ((Element) scope).getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
