package com.talromex.mway.mobilepartner.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.session.MyMsrpSession;
import com.talromex.mway.mobilepartner.session.MySipStack;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.MyBase64;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.UriUtils;
import com.talromex.mway.mobilepartner.utils.Utils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.doubango.tinyWRAP.MessagingSession;

public class MessageManager {
    private static MessageManager instance;
    private Map<String, Integer> unreadMap;
    private ArrayList<String> downloadingList;
    private ArrayList<String> uploadingList;
    private String file_folder;
    private int screenWidth = 0;
    private HashMap<String, SoftReference<Bitmap>> imageCache;
    private String copyImage = "";

    public MessageManager() {
        unreadMap = new HashMap<String, Integer>();
        downloadingList = new ArrayList<String>();
        uploadingList = new ArrayList<String>();
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        if (null == myNum || myNum.equals("")) {
        } else {
            file_folder = ServiceManager.getStorageService().getContentShareDir()
                    + "/" + myNum + "/image/";
            File file = new File(file_folder);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    public static MessageManager getInstance() {
        if (null == instance) {
            instance = new MessageManager();
        }
        return instance;
    }

    public static void initInstance() {
        instance = new MessageManager();
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public synchronized void addUnreadMessageCount(String number) {
        if (!CallReminderUtil.isCallReminderNumber(number) && !number.startsWith("+86")) {
            number = "+86" + number;
        }
        if (null == unreadMap) {
            unreadMap = new HashMap<String, Integer>();
            unreadMap.put(number, 1);
        } else {
            if (unreadMap.get(number) != null) {
                Integer number2 = unreadMap.get(number);
                number2 = number2 + 1;
                unreadMap.remove(number);
                unreadMap.put(number, number2);
            } else {
                unreadMap.put(number, 1);
            }
        }
    }

    public Integer getUnreadMsgCount(String number) {
        if (!CallReminderUtil.isCallReminderNumber(number) && !number.startsWith("+86")) {
            number = "+86" + number;
        }
        Integer count = 0;
        if (null != unreadMap) {
            count = unreadMap.get(number);
            if (null == count) {
                count = 0;
            }
        }
        return count;
    }

    public int getAllUnreadCount() {
        int ret = 0;
        if (null != unreadMap) {
            Set<Map.Entry<String, Integer>> all = unreadMap.entrySet();
            Iterator<Map.Entry<String, Integer>> it = all.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = it.next();
                ret += entry.getValue();
            }
        }
        return ret;
    }

    public synchronized void removeUnreadMessage(String number) {
        if (!CallReminderUtil.isCallReminderNumber(number) && !number.startsWith("+86")) {
            number = "+86" + number;
        }
        if (null == unreadMap) {
            unreadMap = new HashMap<String, Integer>();
        } else {
            if (unreadMap.get(number) != null) {
                unreadMap.remove(number);
            }
        }
    }

    public synchronized void addMessage(ChatMessage message) {
        MessageDataBase.getInstance().addMessage(message);
    }

    public boolean isMessageExist(String contact, String callNumber, String time) {
        return MessageDataBase.getInstance().isMessageExist(contact, callNumber, time);
    }

    public void removeOneMessage(String id) {
        MessageDataBase.getInstance().deleteOneMessage(id);
    }

    public ArrayList<ChatMessage> getMessages(String number) {
        if (!number.startsWith("+86")) {
            number = "+86" + number;
        }
        ArrayList<ChatMessage> ret = MessageDataBase.getInstance().getLastMessagesByContact(number);
        return ret;
    }

    public ArrayList<ChatMessage> getMessageHistory(String contact, int page) {
        if (!contact.startsWith("+86")) {
            contact = "+86" + contact;
        }
        return MessageDataBase.getInstance().getMessagesByContact(contact, page);
    }

    public void removeMessage(String contact) {
        if (!contact.startsWith("+86")) {
            contact = "+86" + contact;
        }
        MessageDataBase.getInstance().deleteMessagesByContact(contact);
        getInstance().removeUnreadMessage(contact);
        ServiceManager.cancelNewMessageNotif(contact);
    }

    public void removeAllMessage() {
        unreadMap.clear();
        MessageDataBase.getInstance().deleteAllMessages();
    }

    /*
     * @return 对消息内容进行解码 base64解码,解不出的返回未知消息
     */
    public static String parserMessage(String message) {
        String ret = "";
        try {
            int startIndex = message.indexOf("base64");
            if (startIndex >= 0) {
                startIndex = startIndex + "base64".length() + 4;
                int endIndex = message.indexOf("\r\n", startIndex);
                String str = message.substring(startIndex, endIndex);
                byte[] bytes = MyBase64.decode(str);
                ret = new String(bytes);
            } else {
                int startIndex2 = message.lastIndexOf("\r\n\r\n");
                if (startIndex2 >= 0) {
                    startIndex2 = startIndex2 + 4;
                    int endIndex2 = message.indexOf("\r\n", startIndex2);
                    if (endIndex2 < 0) {
                        endIndex2 = message.length();
                    }
                    String source = message.substring(startIndex2, endIndex2);
                    ret = StringUtils.decodeStr(source);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = "[unknow message]";
        }
        return ret;
    }

    public void updateMessageReport(String id, int isReceive) {
        MessageDataBase.getInstance().updateReceive(id, isReceive);
    }

    public void sendMessage(final String contact, final String content, int msgType) {
        final String time = System.currentTimeMillis() + "";
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setContact(contact);
        chatMessage.setMessage(content);
        chatMessage.setSendType(0);
        chatMessage.setMsgType(msgType);
        chatMessage.setContentType(0);
        chatMessage.setTime(time);
        chatMessage.setReceived(0);
        addMessage(chatMessage);
        final String contentTypeValue;
        if (msgType == 1) {
            contentTypeValue = "SMS";
        } else if (msgType == 0) {
            contentTypeValue = "IM";
        } else {
            contentTypeValue = "IM";
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                sendMessageToContact(contentTypeValue, content, contact, time);
            }
        };
        thread.start();
    }

    private boolean sendMessageToContact(String contentTypeValue, String content, String contact,
            String time) {
        boolean ret = false;
        if (StringUtils.isNullOrEmpty(content)) {
        } else {
            MySipStack stack = ServiceManager.getSipService().getStack();
            MessagingSession sess = new MessagingSession(stack);
            if (stack.getSigCompId() != null) {
                sess.addSigCompCompartment(stack.getSigCompId());
            }
            sess.setToUri(UriUtils.makeValidSipUri(Utils.addV(contact)));
            sess.addHeader("Content-Type", "message/CPIM");
            StringBuffer buf = new StringBuffer();
            buf.append("MsgExt.msgType:");
            buf.append(contentTypeValue);
            buf.append("\r\n");
            buf.append("MsgExt.msgReport:YES");
            buf.append("\r\n");
            buf.append("MsgExt.localMsgID:");
            buf.append("xx" + time);
            buf.append("\r\n");
            buf.append("\r\n");
            buf.append("content-type:text/plain;charset=UTF-8");
            buf.append("\r\n");
            buf.append("content-transfer-encoding:base64");
            buf.append("\r\n");
            buf.append("\r\n");
            buf.append(MyBase64.encodeToString(content.getBytes()));
            buf.append("\r\n");
            String str = buf.toString();
            byte[] bytes = str.getBytes();
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
            byteBuffer.put(bytes);
            ret = sess.send(byteBuffer, bytes.length);
            if (!ret) {
                MessageDataBase.getInstance().updateReceive(time, 2);
            }
            sess.delete();
        }
        return ret;
    }

    public boolean sendImage(String contact, Bitmap bmp) {
        boolean ret = false;
        String name = System.currentTimeMillis() + "";
        uploadingList.add(name);
        saveImage(bmp, name);
        // send message to list
        ChatMessage message = new ChatMessage();
        message.setContact(contact);
        message.setMessage(name);
        message.setSendType(0);
        message.setMsgType(0);
        message.setContentType(1);
        message.setTime(name);
        message.setReceived(0);
        addMessage(message);
        Context mContext = MainApplication.getContext();
        if (null != mContext) {
            Intent intent = new Intent("message_list_need_refresh");
            mContext.sendBroadcast(intent);
        }
        String text = MyBase64.encodeToString(bmp);
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<content "
                + "xmlns=\"urn:oma:xml:prs:pres-content\">\r\n"
                + "<mime-type>image/jpeg</mime-type>\r\n"
                + "<encoding>base64</encoding>\r\n"
                + "<data>" + text + "</data>\r\n"
                + "</content>";

        Result result = XdmManager.getInstance().sendPhoto(data);
        if (result.getCode() >= 200 && result.getCode() <= 300) {
            String newName = (String)result.getData();
            ret = true;
            message.setMessage(newName);
            updateImageMessage(name, newName);
            renameImage(name, newName);
            // send message
            newName = "[IMAGE]" + newName;
            sendMessageToContact("IM", newName, contact, name);
        } else {
            MessageDataBase.getInstance().updateReceive(name, 2);
        }
        uploadingList.remove(name);
        return ret;
    }


    private void saveImage(Bitmap bitmap, String name) {
        int p = name.lastIndexOf("=");
        if (p > 0) {
            name = name.substring(p + 1);
        }
        String path = file_folder + name + ".jpg";
        if (!isInImageFolder(path)) {
            LogHelper.trace("save file fail");
            return;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    fos.flush();
                }
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            LogHelper.trace("save file fail");
            e.printStackTrace();
        }
    }

    public Bitmap getImage(String name) {
        int p = name.lastIndexOf("=");
        if (p > 0) {
            name = name.substring(p + 1);
        }
        if (imageCache.containsKey(name)) {
            SoftReference<Bitmap> soft_map = imageCache.get(name);
            Bitmap bm = soft_map.get();
            if (bm == null) {
                imageCache.remove(name);
            } else {
                return bm;
            }
        }
        Bitmap bitmap = null;
        String path = file_folder + name + ".jpg";
        if (!isInImageFolder(path)) {
            return null;
        }
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, ops);
        ops.inJustDecodeBounds = false;
        int wp = 1;
        if (ops.outWidth > screenWidth / 2) {
            wp = (int)((float)ops.outWidth / (screenWidth / 2));
            if (wp <= 0)
                wp = 1;
        }
        ops.inSampleSize = wp;
        bitmap = BitmapFactory.decodeFile(path, ops);
        imageCache.put(name, new SoftReference<Bitmap>(bitmap));
        return bitmap;
    }

    public boolean downloadImage(String imageName) {
        boolean ret = false;
        downloadingList.add(imageName);

        Result result = XdmManager.getInstance().downloadImage(imageName);
        if (result.getCode() == 200) {
            Bitmap bm = (Bitmap)result.getData();
            saveImage(bm, imageName);
            downloadingList.remove(imageName);
            ret = true;
        } else {
            downloadingList.remove(imageName);
        }
        return ret;
    }

    public boolean isUpLoading(String name) {
        return uploadingList.contains(name);
    }

    public boolean isDownLoading(String name) {
        return downloadingList.contains(name);
    }

    public void deleteImage(String name) {
        int p = name.lastIndexOf("=");
        if (p > 0) {
            name = name.substring(p + 1);
        }
        String path = file_folder + name + ".jpg";
        if (!isInImageFolder(path)) {
            return;
        }
        File file = new File(path);
        file.delete();
    }

    public void renameImage(String oldName, String newName) {
        int p = oldName.lastIndexOf("=");
        if (p > 0) {
            oldName = oldName.substring(p + 1);
        }
        p = newName.lastIndexOf("=");
        if (p > 0) {
            newName = newName.substring(p + 1);
        }
        String path = file_folder + oldName + ".jpg";
        String newPath = file_folder + newName + ".jpg";
        if (!isInImageFolder(path) || !isInImageFolder(newPath)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.renameTo(new File(newPath));
        }
    }

    private boolean isInImageFolder(String path) {
        try {
            File base = new File(file_folder == null ? "" : file_folder).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getImagePath(String name) {
        int p = name.lastIndexOf("=");
        if (p > 0) {
            name = name.substring(p + 1);
        }
        String path = file_folder + name + ".jpg";
        return path;
    }

    private void updateImageMessage(String oldName, String newName) {
        MessageDataBase.getInstance().updateImageName(oldName, newName);
    }

    public void copyImage(String imageName) {
        copyImage = imageName;
    }

    public String getCopyImage() {
        return copyImage;
    }

    /**
     * send a file
     *
     * @param remote contact address
     * @param filePath file path
     */
    public boolean sendFile(String remote, String filePath) {
        String to = CallManager.formatUri(Utils.addV(remote));
        MyMsrpSession mmsession = MyMsrpSession.createOutgoingSession(ServiceManager
                .getSipService().getStack(), MediaType.FileTransfer);
        mmsession.setRemoteParty(to);
        return mmsession.sendFile(to, filePath);
    }

    public void releaseBitmap() {
    	imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }
}
