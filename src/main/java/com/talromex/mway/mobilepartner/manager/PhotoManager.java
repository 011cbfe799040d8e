/*
 * Loads and stores contact head photos from four sources: an AsyncImageLoader cache, JPEG files in
 * a head_photo folder, the Android contacts provider, and the network through XdmManager. A
 * network download is also written to a file. Numbers get a "+86" prefix before they key the
 * loader or a file name, so a photo saved for "13912345678" is read back under "+8613912345678".
 * File names join that number and the photo etag from PersonManager. The shared instance owns the
 * loader; loadStart and loadStop forward to it, and setPhotoToImage ties a lookup to a View with a
 * default drawable as fallback.
 */
package com.talromex.mway.mobilepartner.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoManager {

    /**
     * Display types passed to the loader and to getPersonPhotoFromFile, where both pick a
     * 320-pixel target width and any other value picks 80.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_CALL = 1;

    private Context context;
    public static PhotoManager instance;
    private ContentResolver cr;
    private AsyncImageLoader loader;
    private String file_folder;

    /**
     * Creates the instance on the first call, so MainApplication's context and the storage service
     * must be ready by then.
     */
    public static PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager();
        }
        return instance;
    }

    public PhotoManager() {
        context = MainApplication.getContext();
        loader = new AsyncImageLoader();
        // The folder is created here once, so saveContactPhotoFile can write into it without
        // creating directories itself.
        file_folder = ServiceManager.getStorageService().getContentShareDir()
                + "/head_photo/";
        File file = new File(file_folder);
        if (!file.exists())
            file.mkdirs();
        cr = context.getContentResolver();
    }

    /**
     * A null or empty number returns null without calling the loader. For other numbers,
     * setPhotoToImage treats a null result as "not available yet": it shows a default image and
     * lets imageCallback set the real one.
     */
    public Bitmap getContactPhoto(String number, String id,
            AsyncImageLoader.ImageCallback imageCallback, boolean bFriend, int type) {
        Bitmap bm = null;
        if (number != null && !number.equals("")) {
            if (!number.startsWith("+86"))
                number = "+86" + number;
            bm = loader.loadBitmap(number, id, imageCallback, bFriend, type);
        }
        return bm;
    }

    public void removeContactPhoto(String number) {
        loader.removePhoto(number);
        deleteContactPhotoFile(number);
    }

    public void removeAllPhoto() {
        loader.removeAll();
    }

    public void removeNullList() {
        loader.removeNullList();
    }

    /**
     * Adds "+86" so the key matches the one getContactPhoto passed to the loader.
     */
    public void removeContactFromNullList(String number) {
        if (!number.startsWith("+86"))
            number = "+86" + number;
        loader.removeFromNullList(number);
    }

    /**
     * Returns null when PersonManager has no etag for the number. Only the file saved under the
     * current etag is opened, so a file left under an older etag is never read.
     */
    public Bitmap getPersonPhotoFromFile(String number, int type) {
        if (!number.startsWith("+86"))
            number = "+86" + number;
        String etag = PersonManager.getInstance().getPhotoEtagByNumber(number);
        LogHelper.trace("number=" + number + ",etag=" + etag);
        Bitmap bm = null;
        if (!TextUtils.isEmpty(etag)) {
            String fileName = file_folder + number + "_" + etag + ".jpg";
            LogHelper.trace("filename=" + fileName);
            int imageWidth = 80;
            // TYPE_LIST (0) and TYPE_CALL (1) both give a 320-pixel target; any other type gives
            // 80.
            switch (type) {
            case 0:
                imageWidth = 320;
                break;
            case 1:
                imageWidth = 320;
                break;
            default:
                imageWidth = 80;
                break;
            }

            // First pass reads only the image size to pick a sample size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            bm = BitmapFactory.decodeFile(fileName, opts);
            opts.inJustDecodeBounds = false;
            int outWidth = opts.outWidth;
            int sampleSize = 1;
            // The sample size is the whole-number ratio of real width to target width. A
            // 1000-pixel-wide file with a 320 target gives 1000/320 = 3.125, truncated to 3;
            // images no wider than the target keep a sample size of 1.
            if (outWidth > imageWidth) {
                sampleSize = (int) (outWidth / (float) imageWidth);
                if (sampleSize <= 0)
                    sampleSize = 1;
            }
            opts.inSampleSize = sampleSize;
            bm = BitmapFactory.decodeFile(fileName, opts);
        }
        return bm;
    }

    /**
     * Writes over any existing file for the same number and etag at JPEG quality 100. Failures are
     * logged and swallowed, so callers get no sign that the write failed. The stream is closed in
     * finally even if compress throws.
     */
    public void saveContactPhotoFile(String number, String etag, Bitmap bitmap) {
        if (!number.startsWith("+86"))
            number = "+86" + number;
        String fileName = file_folder + number + "_" + etag + ".jpg";
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                LogHelper.trace("save photo fileName=" + fileName);
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            LogHelper.trace("save file success.contact=" + number + ",etag="
                    + etag);
        } catch (Exception e) {
            LogHelper.trace("save file fail");
            e.printStackTrace();
        }

    }

    private void deleteContactPhotoFile(String number) {

    }

    /**
     * Reads the photo that the contacts provider holds for a contact id; the stream is closed in
     * finally whether or not decoding succeeds.
     */
    public Bitmap getPersonPhotoFromDB(long peopleId) {
        Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                peopleId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, personUri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Only a 200 result can yield a bitmap; any other code returns null. A non-null download is
     * saved under the etag PersonManager currently holds for the number. It is returned even if
     * saving fails, because saveContactPhotoFile swallows errors.
     */
    public Bitmap getPersonPhotoFromNet(String number) {
        Result result = XdmManager.getInstance()
                .downloadContactPhoto(number);
        if (result.getCode() == 200) {
            Bitmap bitmap = (Bitmap) result.getData();
            if (bitmap != null) {
                String etag = PersonManager.getInstance().getPhotoEtagByNumber(
                        number);
                saveContactPhotoFile(number, etag, bitmap);
            } else
                LogHelper.trace("bitmap = null");
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Always uses TYPE_CALL. A bitmap the loader returns at once is set right away; otherwise the
     * contact_head drawable is shown, and the callback replaces it only when a non-null image
     * arrives.
     */
    public void setPhotoToImage(String number, String id, final View view,
            boolean bFriend) {
        Bitmap headBitmap = getContactPhoto(number, id, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                if (imageBitmap != null)
                    view.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
            }
        }, bFriend, TYPE_CALL);
        if (headBitmap != null) {
            view.setBackgroundDrawable(new BitmapDrawable(headBitmap));
        } else {
            view.setBackgroundResource(R.drawable.contact_head);
        }
    }

    public void loadStart() {
        loader.start();
    }

    public void loadStop() {
        loader.stop();
    }

}
