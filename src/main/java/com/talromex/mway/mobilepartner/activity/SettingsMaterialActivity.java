/*
 * Shows the user's own profile (name, signature note, address, company, phone number and photo)
 * for editing, and uploads changes through MyInfoManager. onCreate fills the fields from the
 * stored ContactInfo and the IMS user name. Text fields are edited in InputActivity, and the
 * edited text comes back to onActivityResult under the REQUEST_* codes. A photo comes from the
 * camera, whose file is then sent to a crop activity, or from a gallery picker that crops it; both
 * paths end under PHOTO_PICKED_WITH_DATA, where the returned bitmap is shown and uploaded. Uploads
 * run on background threads and report to the shared handler, which dismisses the progress dialog
 * held in dlg.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsMaterialActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes 0 to 3 are for InputActivity results. They must stay distinct from the photo
     * codes 3021 and 3023, because onActivityResult dispatches on all of them in one switch.
     */
    private static final int REQUEST_NAME = 0;

    private static final int REQUEST_NOTE = 1;

    private static final int REQUEST_ADDR = 2;

    private static final int REQUEST_COMPANY = 3;

    /**
     * Pixel size asked of both crop paths; with aspectX and aspectY both 1, the result is a
     * 320x320 square.
     */
    public static final int PHOTO_WIDTH = 320;

    public static final int PHOTO_HEIGHT = 320;

    private static final int PHOTO_PICKED_WITH_DATA = 3021;

    private static final int CAMERA_WITH_DATA = 3023;

    /**
     * Directory the camera writes into; doTakePhoto creates it before each capture.
     */
    private static final String PHOTO_DIR =
            Environment.getExternalStorageDirectory() + "/DCIM/Camera";

    /**
     * File of the last camera capture. doTakePhoto sets it and onActivityResult reads it back when
     * the camera returns, so it must be set before the CAMERA_WITH_DATA request starts.
     */
    private static File mCurrentPhotoFile = null;

    private EditText nameText;
    private TextView numberText;
    private EditText noteText;
    private EditText addrText;
    private EditText companyText;
    private ImageButton photoBtn;
    private Button saveBtn;

    private ContactInfo myInfo;

    /**
     * Codes the upload threads post to handler; only the info-success code also finishes the
     * activity.
     */
    private static final int UPLOAD_INFO_SUCCESS = 0;

    private static final int UPLOAD_INFO_FAIL = 1;

    private static final int UPLOAD_PHOTO_SUCCESS = 2;

    private static final int UPLOAD_PHOTO_FAIL = 3;

    /**
     * Progress dialog of the most recently started upload; handler dismisses it for every result
     * code.
     */
    private ProgressDialog dlg;

    /**
     * Bitmap last returned by a crop, which savePhoto's thread uploads.
     */
    private Bitmap newPhoto = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_material);

        // Used only to prefill the text fields; saveSetting builds a fresh ContactInfo instead of
        // changing this one.
        myInfo = MyInfoManager.getInstance().getMyInfo();
        LogHelper.trace("setting oncreate");
        LinearLayout changeTelephonr = (LinearLayout) findViewById(R.id.telephone_layout);
        nameText = (EditText) findViewById(R.id.change_name_textview);
        numberText = (TextView) findViewById(R.id.telephone_textview);
        noteText = (EditText) findViewById(R.id.change_signature_textview);
        addrText = (EditText) findViewById(R.id.address_textview);
        companyText = (EditText) findViewById(R.id.company_textview);
        photoBtn = (ImageButton) findViewById(R.id.material_head);
        saveBtn = (Button) findViewById(R.id.save_btn);
        ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);

        changeTelephonr.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        photoBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        noteText.setText(myInfo.getNote());
        nameText.setText(myInfo.getName());
        addrText.setText(myInfo.getAddress());
        companyText.setText(myInfo.getCompany());
        String number = RcsSettings.getInstance().getUserProfileImsUserName();
        // Number and photo are shown only when the IMS user name is non-empty. Otherwise the
        // number view keeps its layout text, and saveSetting uploads that text as the phone.
        if (number != null && !number.equals("")) {
            numberText.setText(number);
            PhotoManager.getInstance().setPhotoToImage(number, null, photoBtn, true);
        }
        // With save made visible here, back normally prompts to save, since onClick tests
        // saveBtn.isShown().
        saveBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                // OK saves, and the activity finishes only after a successful upload; Cancel
                // leaves without saving.
                if (saveBtn.isShown()) {
                    new AlertDialog.Builder(this).setTitle(R.string.tip)
                            .setMessage(R.string.ask_save)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveSetting();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                } else {
                    finish();
                }
                break;
            case R.id.save_btn:
                saveSetting();
                break;
            case R.id.material_head:
                doPickPhotoAction();
                break;
            // Each field opens InputActivity with its current text, a title and a length limit (32
            // for name, 256 for note, 256 for address, 64 for company). The edited value returns
            // in onActivityResult under the matching REQUEST_* code.
            case R.id.change_name_layout:
                String name = nameText.getText().toString();
                showInputActivity(getString(R.string.name), name, InputType.TYPE_CLASS_TEXT, 32,
                        REQUEST_NAME);
                break;
            case R.id.change_signature_layout:
                String note = noteText.getText().toString();
                showInputActivity("签名", note, InputType.TYPE_CLASS_TEXT, 256, REQUEST_NOTE);
                break;
            case R.id.address_layout:
                String addr = addrText.getText().toString();
                showInputActivity("联系地址", addr, InputType.TYPE_CLASS_TEXT, 256, REQUEST_ADDR);
                break;
            case R.id.company_layout:
                String company = companyText.getText().toString();
                showInputActivity("工作单位", company, InputType.TYPE_CLASS_TEXT, 64, REQUEST_COMPANY);
                break;
            default:
                break;
        }

    }

    /**
     * Shows the progress dialog, then uploads on a new thread a ContactInfo built from the current
     * field texts. The result is posted to handler, so the dialog and the toasts are handled on
     * the main thread.
     */
    private void saveSetting() {
        dlg = ProgressDialog.show(SettingsMaterialActivity.this, getString(R.string.please_wait),
                getString(R.string.saving_setting));
        new Thread() {
            @Override
            public void run() {

                super.run();

                ContactInfo myInfo = new ContactInfo();
                // Concatenating with "" turns each field's CharSequence into a String.
                myInfo.setNote("" + noteText.getText());
                myInfo.setName("" + nameText.getText());
                myInfo.setPhone("" + numberText.getText());
                myInfo.setAddress("" + addrText.getText());
                myInfo.setCompany("" + companyText.getText());
                boolean success = MyInfoManager.getInstance().uploadMyInfo(myInfo);
                if (success) {
                    handler.sendEmptyMessage(UPLOAD_INFO_SUCCESS);
                } else {
                    handler.sendEmptyMessage(UPLOAD_INFO_FAIL);
                }
            };
        }.start();
    }

    /**
     * Receives the results of both upload threads. Every case dismisses dlg, so dlg must be
     * assigned before a thread starts.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_INFO_SUCCESS:
                    dlg.dismiss();
                    Toast.makeText(SettingsMaterialActivity.this, R.string.save_setting_ok,
                            Toast.LENGTH_LONG).show();
                    SettingsMaterialActivity.this.finish();
                    break;
                case UPLOAD_INFO_FAIL:
                    dlg.dismiss();
                    Toast.makeText(SettingsMaterialActivity.this, R.string.save_setting_fail,
                            Toast.LENGTH_LONG).show();
                    break;
                case UPLOAD_PHOTO_SUCCESS:
                    dlg.dismiss();
                    Toast.makeText(SettingsMaterialActivity.this, R.string.save_pic_ok,
                            Toast.LENGTH_LONG).show();
                    break;
                case UPLOAD_PHOTO_FAIL:
                    dlg.dismiss();
                    Toast.makeText(SettingsMaterialActivity.this, R.string.save_pic_fail,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Passes the title, current content, input type and maximum count as extras. onActivityResult
     * reads the edited text back from the "content" extra.
     */
    private void showInputActivity(String title, String content, int inputType, int count,
            int request) {
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("inputType", inputType);
        intent.putExtra("count", count);
        startActivityForResult(intent, request);
    }

    /**
     * Offers camera or gallery in a list dialog; tapping an item dismisses the dialog and starts
     * the matching flow.
     */
    private void doPickPhotoAction() {
        // Wrap our context to inflate list items using correct theme
        final Context dialogContext = new ContextThemeWrapper(SettingsMaterialActivity.this,
                android.R.style.Theme_Light);

        String cancel = getString(R.string.cancel);
        String[] choices = new String[2];
        choices[0] = getString(R.string.take_photo);
        choices[1] = getString(R.string.pick_photo);
        final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
                android.R.layout.simple_list_item_1, choices);

        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(R.string.tip);
        // -1 means no item starts checked; which follows the order of choices, so 0 is take photo
        // and 1 is pick photo.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                switch (which) {
                    case 0: {
                        // The camera path needs mounted external storage, because the capture is
                        // written under PHOTO_DIR.
                        String status = Environment.getExternalStorageState();
                        if (status.equals(Environment.MEDIA_MOUNTED)) {
                            doTakePhoto();
                        } else {
                            Toast.makeText(SettingsMaterialActivity.this, R.string.no_sd_card,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    case 1:
                        doPickPhotoFromGallery();
                        break;

                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 拍照获取图片
     */
    protected void doTakePhoto() {
        try {
            // Launch camera to take photo
            new File(PHOTO_DIR).mkdirs();
            // Names resolve only to the second, so two captures within the same second map to the
            // same file.
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
            final Intent intent = getTakePickIntent(mCurrentPhotoFile);
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera write the full image to f rather than return it inline, which
     * is why onActivityResult works from mCurrentPhotoFile for this request.
     */
    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    /**
     * 用当前时间给取得的图片命名
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * 从相册获取图片
     */
    protected void doPickPhotoFromGallery() {
        try {
            final Intent intent = getPhotoPickIntent();
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "photoPickerNotFoundText1", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 调到本地图片
     */
    public static Intent getPhotoPickIntent() {
        // Gallery picker asking for a 1:1 crop scaled to PHOTO_WIDTH x PHOTO_HEIGHT and returned
        // inline ("return-data") as the "data" extra, which onActivityResult reads as a Bitmap.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", PHOTO_WIDTH);
        intent.putExtra("outputY", PHOTO_HEIGHT);
        intent.putExtra("return-data", true);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as backing out of the camera or an editor, leaves the fields and
        // the photo unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case CAMERA_WITH_DATA:
                // The camera result carries no bitmap, so the saved file goes to the crop
                // activity; its result arrives again under PHOTO_PICKED_WITH_DATA.
                doCropPhoto(mCurrentPhotoFile);
                break;
            case PHOTO_PICKED_WITH_DATA:
                // Both crop paths return the bitmap in the "data" extra; when it is null, the flow
                // ends without an upload.
                final Bitmap photo = data.getParcelableExtra("data");
                if (photo == null) {
                    break;
                }
                System.out.println("set new photo");
                photoBtn.setBackgroundDrawable(new BitmapDrawable(photo));
                newPhoto = photo;
                savePhoto();
                break;
            case REQUEST_NAME:
                // Each returned edit shows save again and replaces the field text with the
                // returned content; nothing is uploaded until save.
                saveBtn.setVisibility(View.VISIBLE);
                String name = data.getStringExtra("content");
                nameText.setText(name);
                break;
            case REQUEST_NOTE:
                saveBtn.setVisibility(View.VISIBLE);
                String note = data.getStringExtra("content");
                noteText.setText(note);
                break;
            case REQUEST_ADDR:
                saveBtn.setVisibility(View.VISIBLE);
                String addr = data.getStringExtra("content");
                addrText.setText(addr);
                break;
            case REQUEST_COMPANY:
                saveBtn.setVisibility(View.VISIBLE);
                String comp = data.getStringExtra("content");
                companyText.setText(comp);
                break;
            default:
                break;
        }
    }

    /**
     * Uploads newPhoto the same way saveSetting uploads the text. Success does not finish the
     * activity, so the other fields can still be edited and saved.
     */
    private void savePhoto() {
        dlg = ProgressDialog.show(SettingsMaterialActivity.this, getString(R.string.please_wait),
                getString(R.string.uploading));
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean result = MyInfoManager.getInstance().uploadMyPhoto(newPhoto);
                if (result) {
                    handler.sendEmptyMessage(UPLOAD_PHOTO_SUCCESS);
                } else {
                    handler.sendEmptyMessage(UPLOAD_PHOTO_FAIL);
                }
            };
        }.start();

    }

    /**
     * 剪切图片
     *
     * @param f
     */
    protected void doCropPhoto(File f) {
        try {
            // Sends the captured file to the crop action. Any exception, not only a missing crop
            // app, ends in a toast, and the capture is not used.
            final Intent intent = getCropImageIntent(Uri.fromFile(f));
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (final Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Constructs an intent for image cropping.
     */
    public static Intent getCropImageIntent(Uri photoUri) {
        // Crop action with the same square 320x320 output and inline return as the gallery picker,
        // so both paths share the PHOTO_PICKED_WITH_DATA handling.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", PHOTO_WIDTH);
        intent.putExtra("outputY", PHOTO_HEIGHT);
        intent.putExtra("return-data", true);
        return intent;
    }

}
