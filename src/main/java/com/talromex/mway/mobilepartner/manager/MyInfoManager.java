/*
 * Keeps the signed-in user's own profile as a ContactInfo in memory and mirrors it into app
 * settings, along with an answer value and an etag. A new instance reads the profile back from
 * settings. loadMyInfoFromNet downloads the profile and uploadMyInfo uploads it, both through
 * XdmManager. When either succeeds, setMyInfo replaces the in-memory copy and rewrites every
 * stored key. After an upload, addMeToStateList rebuilds the user's own PersonManager entry from
 * that copy, and the SIP service republishes. uploadMyPhoto follows the same path but changes only
 * the etag.
 */
package com.talromex.mway.mobilepartner.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.MyBase64;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.Utils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

/**
 * user information manager
 */
public class MyInfoManager {
    /**
     * Shared instance, created on the first getInstance call. The constructor is public, so any
     * other instance holds its own separate profile copy.
     */
    private static MyInfoManager instance;
    /**
     * Profile held in memory. loadMyInfoFromXml and setMyInfo replace the whole object, while
     * setMyEtag changes its etag in place.
     */
    private ContactInfo myInfo;
    /**
     * Setting keys for the profile fields. loadMyInfoFromXml reads the same set that setMyInfo
     * writes, so a new field has to be added to both methods.
     */
    private static final String MY_DIS_NAME = "my_dis_name";
    private static final String MY_NAME = "my_name";
    private static final String MY_HOME_PHONE = "my_home_phone";
    private static final String MY_OFFIC_PHONE = "my_offic_phone";
    private static final String MY_PHONE = "my_phone";
    private static final String MY_ADDRESS = "my_address";
    private static final String MY_COMPANY = "my_company";
    private static final String MY_NOTE = "my_note";
    private static final String MY_ETAG = "my_etag";
    public static final String MY_ANSWER = "my_answer";
    /**
     * Answer returned by getMyAnswer when no answer has been stored yet.
     */
    private static final String DEFAULT_ANSWER = "1";
    /**
     * Captured once, when the instance is created, and reused for every settings read and write.
     */
    private Context context = MainApplication.getContext();

    public static MyInfoManager getInstance() {
        if (null == instance) {
            instance = new MyInfoManager();
        }
        return instance;
    }

    /**
     * Starts from the stored profile. Any field never saved comes back as an empty string.
     */
    public MyInfoManager() {
        loadMyInfoFromXml();
    }

    public ContactInfo getMyInfo() {
        return myInfo;
    }

    public String getMyAnswer() {
        String ans = SettingUtils.getSetting(context, MY_ANSWER, DEFAULT_ANSWER);
        return ans;
    }

    public void setMyAnswer(String answer) {
        SettingUtils.setSetting(context, MY_ANSWER, answer);
    }

    /**
     * The answer is stored locally before publishing, so it persists even when publishing fails.
     * Returns false when there is no SIP service; otherwise returns whatever sendPublich reports.
     */
    public boolean saveMyAnswer(String answer) {
        setMyAnswer(answer);
        SipService sip = ServiceManager.getSipService();
        if (null != sip) {
            return sip.sendPublich(answer);
        }
        return false;
    }

    /**
     * Passes the application context again rather than the stored context field.
     */
    public boolean isUseChinaMobile() {
        return NetworkUtil.isUseChinaMobile(MainApplication.getContext());
    }

    /**
     * Builds a fresh ContactInfo instead of editing the current one, so objects handed out earlier
     * by getMyInfo keep their old values. uploadMyInfo calls this to discard rejected edits.
     */
    public void loadMyInfoFromXml() {
        myInfo = new ContactInfo();
        myInfo.setName(SettingUtils.getSetting(context, MY_NAME, ""));
        myInfo.setDisplayName(SettingUtils.getSetting(context, MY_DIS_NAME, ""));
        myInfo.setPhone(SettingUtils.getSetting(context, MY_PHONE, ""));
        myInfo.setOfficeTel(SettingUtils.getSetting(context, MY_OFFIC_PHONE, ""));
        myInfo.setHomeTel(SettingUtils.getSetting(context, MY_HOME_PHONE, ""));
        myInfo.setAddress(SettingUtils.getSetting(context, MY_ADDRESS, ""));
        myInfo.setCompany(SettingUtils.getSetting(context, MY_COMPANY, ""));
        myInfo.setNote(SettingUtils.getSetting(context, MY_NOTE, ""));
        myInfo.setEtag(SettingUtils.getSetting(context, MY_ETAG, ""));
    }

    /**
     * Only code 200 counts as success. Any other code, including other 2xx codes, returns null.
     * The ContactInfo created first is always replaced.
     */
    public ContactInfo loadContactInfoFromNet(String number) {
        ContactInfo info = new ContactInfo();
        Result result = XdmManager.getInstance().downloadContactInfo(number);
        if (result.getCode() == 200) {
            info = (ContactInfo)result.getData();
        } else {
            info = null;
        }
        return info;
    }

    /**
     * Looks up the user's own number in RcsSettings. On failure it returns false and leaves both
     * the held and the stored profile untouched.
     */
    public boolean loadMyInfoFromNet() {
        boolean ret = false;
        String myNumber = RcsSettings.getInstance().getUserProfileImsUserName();
        ContactInfo info = loadContactInfoFromNet(myNumber);
        if (info != null) {
            ret = true;
            setMyInfo(info);
        }
        return ret;
    }

    /*
     * 获取自己的本地信息. The <presence> body that XdmManager.uploadMyInfo sends: it is built
     * from the info being uploaded, which becomes myInfo only once the server has taken it.
     */
    public String getString(ContactInfo myInfo) {
        // The parameter hides the myInfo field, so every field here except phone comes from the
        // argument.
        StringBuffer builder = new StringBuffer();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        builder.append("<presence>");

        builder.append("<name>");
        String name = myInfo.getName();
        name = StringUtils.encodeStr(name);
        builder.append(name);
        builder.append("</name>");

        builder.append("<displayname>");
        builder.append(StringUtils.encodeStr(myInfo.getDisplayName()));
        builder.append("</displayname>");

        builder.append("<phone>");
        // The phone is not taken from the argument. It is the IMS user name from RcsSettings,
        // passed through Utils.addV.
        String myPhone = RcsSettings.getInstance().getUserProfileImsUserName();
        myPhone = Utils.addV(myPhone);
        builder.append(myPhone);
        builder.append("</phone>");

        builder.append("<office-tel>");
        // The office and home numbers are appended as stored, without StringUtils.encodeStr.
        builder.append(myInfo.getOfficeTel());
        builder.append("</office-tel>");

        builder.append("<home-tel>");
        builder.append(myInfo.getHomeTel());
        builder.append("</home-tel>");

        builder.append("<address>");
        String addr = myInfo.getAddress();
        addr = StringUtils.encodeStr(addr);
        builder.append(addr);
        builder.append("</address>");

        builder.append("<company>");
        String comp = myInfo.getCompany();
        comp = StringUtils.encodeStr(comp);
        builder.append(comp);
        builder.append("</company>");

        builder.append("<note>");
        String note = myInfo.getNote();
        note = StringUtils.encodeStr(note);
        builder.append(note);
        builder.append("</note>");

        builder.append("</presence>");
        return builder.toString();
    }

    /*
     * 发布自己的个人信息
     */
    public String getStringToPublic() {
        // Reads the held myInfo field. The result has no XML declaration and no root element, so
        // it is a fragment. It carries the etag but no office or home number.
        StringBuffer builder = new StringBuffer();

        builder.append("<name>");
        builder.append(StringUtils.encodeStr(myInfo.getName()));
        builder.append("</name>");

        builder.append("<displayname>");
        builder.append(StringUtils.encodeStr(myInfo.getDisplayName()));
        builder.append("</displayname>");

        builder.append("<phone>");
        String myPhone = RcsSettings.getInstance().getUserProfileImsUserName();
        builder.append(Utils.addV(myPhone));
        builder.append("</phone>");

        builder.append("<address>");
        builder.append(StringUtils.encodeStr(myInfo.getAddress()));
        builder.append("</address>");

        builder.append("<company>");
        builder.append(StringUtils.encodeStr(myInfo.getCompany()));
        builder.append("</company>");

        builder.append("<note>");
        builder.append(StringUtils.encodeStr(myInfo.getNote()));
        builder.append("</note>");
        builder.append("<etag>");
        builder.append(myInfo.getEtag());
        builder.append("</etag>");
        return builder.toString();
    }

    public void setMyInfo(ContactInfo info) {
        // Keeps the caller's object itself, so later changes the caller makes to it show through
        // getMyInfo. A null argument throws NullPointerException at the first getter, after the
        // field has already been replaced.
        myInfo = info;
        SettingUtils.setSetting(context, MY_NAME, myInfo.getName());
        SettingUtils.setSetting(context, MY_DIS_NAME, myInfo.getDisplayName());
        SettingUtils.setSetting(context, MY_PHONE, myInfo.getPhone());
        SettingUtils.setSetting(context, MY_OFFIC_PHONE, myInfo.getOfficeTel());
        SettingUtils.setSetting(context, MY_HOME_PHONE, myInfo.getHomeTel());
        SettingUtils.setSetting(context, MY_ADDRESS, myInfo.getAddress());
        SettingUtils.setSetting(context, MY_COMPANY, myInfo.getCompany());
        SettingUtils.setSetting(context, MY_NOTE, myInfo.getNote());
        SettingUtils.setSetting(context, MY_ETAG, myInfo.getEtag());
    }

    public void addMeToStateList() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        // With no IMS user name set, nothing happens.
        if (null == myNum || myNum.equals("")) {

        } else {
            // Any existing entry for the number is removed first, so a fresh PersonState replaces
            // it rather than sitting next to it.
            if (null != PersonManager.getInstance().getPersonStateByNumber(myNum)) {
                PersonManager.getInstance().removePersonState(myNum);
            }
            PersonState unit = new PersonState();
            unit.setContent(myInfo.getNote());
            unit.setEtag(myInfo.getEtag());
            unit.setNumber(myNum);
            // Status comes from the "status" setting and falls back to "Online" when unset.
            unit.setState(SettingUtils.getSetting(MainApplication.getContext(),
                    "status", "Online"));
            unit.setAddress(myInfo.getAddress());
            unit.setCompany(myInfo.getCompany());
            // The display is set from the name, not from the display name.
            unit.setDisplay(myInfo.getName());
            PersonManager.getInstance().addPersonState(unit);
        }
    }

    public boolean uploadMyInfo(ContactInfo info) {
        boolean ret = false;
        // The last stored etag is written onto the caller's object before upload, so the request
        // carries it. The caller's object keeps it even if the upload fails.
        String etag = getMyEtag();
        info.setEtag(etag);
        Result result = XdmManager.getInstance().uploadMyInfo(info);
        if (result.getCode() == 200) {
            ret = true;
            setMyInfo(info);
            // Must come after setMyInfo, because addMeToStateList reads the myInfo field.
            addMeToStateList();
            SipService sip = ServiceManager.getSipService();
            if (null != sip) {
                sip.sendDefaultPublic();
            }
        } else {
            // recover info
            loadMyInfoFromXml();
        }
        return ret;
    }

    public boolean uploadMyPhoto(Bitmap bitmap) {
        boolean ret = false;
        // The photo is sent as an OMA pres-content body with base64 data, and its mime-type is
        // always declared as image/jpeg.
        String text = MyBase64.encodeToString(bitmap);
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<content "
                + "xmlns=\"urn:oma:xml:prs:pres-content\">\r\n"
                + "<mime-type>image/jpeg</mime-type>\r\n"
                + "<encoding>base64</encoding>\r\n" + "<data>" + text + "</data>\r\n"
                + "</content>";
        Result result = XdmManager.getInstance().uploadMyPhoto(data);
        // Any code from 200 through 300 inclusive counts as success, unlike the exact 200 that
        // uploadMyInfo requires. On success the result data is cast to String and used as the new
        // etag.
        if (result.getCode() >= 200 && result.getCode() <= 300) {
            String etag = (String)result.getData();
            ret = true;
            setMyEtag(etag);
            String myNumber = RcsSettings.getInstance().getUserProfileImsUserName();
            // The bitmap is saved to a file keyed by number and new etag. Then removeContactPhoto
            // is called for the same number.
            PhotoManager.getInstance().saveContactPhotoFile(myNumber, etag, bitmap);
            PhotoManager.getInstance().removeContactPhoto(myNumber);
            addMeToStateList();
            SipService sip = ServiceManager.getSipService();
            if (null != sip) {
                sip.sendDefaultPublic();
            }
        }
        return ret;
    }

    /**
     * Updates both copies of the etag. getMyEtag reads the setting, not myInfo, so the two copies
     * stay in step only through this method and setMyInfo.
     */
    public void setMyEtag(String etag) {
        myInfo.setEtag(etag);
        SettingUtils.setSetting(context, MY_ETAG, etag);
    }

    public String getMyEtag() {
        // Returns an empty string when no etag has been stored.
        return SettingUtils.getSetting(context, MY_ETAG, "");
    }
}
