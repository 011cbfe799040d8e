/*
 * Lets the user edit and upload their own profile fields and photo, and back up or restore
 * contacts from the options menu. Each profile load, profile save, photo upload, backup and
 * restore starts by showing a ProgressDialog in the shared dlg field and then runs on a new worker
 * thread. That thread reports back through the single handler, which dismisses the dialog and
 * shows a toast or alert on the UI thread. Profile data goes through MyInfoManager, backup and
 * restore through XdmManager, and restored contacts are saved through PersonManager. A photo comes
 * either from the gallery with crop extras or from the camera into a file that is then cropped,
 * and both paths end in onActivityResult, which uploads the bitmap.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.BackupResult;
import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.model.RecoveryContact;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyInfoSettingActivity extends Activity {

	/**
	 * Folder where camera shots are written; doTakePhoto creates it if absent before naming a file
	 * inside it.
	 */
	private final static File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * Request codes matched in onActivityResult; the crop step started by doCropPhoto reuses
	 * PHOTO_PICKED_WITH_DATA, so a cropped camera shot is handled exactly like a gallery pick.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;

	/**
	 * Requested crop output size in pixels, passed as outputX and outputY to both crop intents;
	 * the height equals the width to match the 1:1 aspect extras.
	 */
	private static final int PHOTO_WIDTH = 80;
	private static final int PHOTO_HEIGHT = PHOTO_WIDTH;

	/**
	 * Codes of messages sent from worker threads to handler; each one selects a single branch of
	 * handleMessage.
	 */
	private final static int BACKUP_CONTACT_FINISH = 0;
	private final static int DOWNLOAD_CONTACT_FINISH = 1;
	private final static int RECOVERY_CONTACT_FINISH = 2;
	private final static int LOAD_INFO_SUCCESS = 3;
	private final static int LOAD_INFO_FAIL = 4;
	private final static int UPLOAD_INFO_SUCCESS = 5;
	private final static int UPLOAD_INFO_FAIL = 6;
	private final static int UPLOAD_PHOTO_SUCCESS = 7;
	private final static int UPLOAD_PHOTO_FAIL = 8;

	private ImageButton btnMyPhoto;
	private Button btnSave;
	private EditText etNote;
	private EditText etName;
	private EditText etOffic;
	private EditText etHome;
	private EditText etAddr;
	private EditText etCompany;

	/**
	 * Last bitmap chosen by the user; onActivityResult sets it just before savePhoto, whose worker
	 * thread reads it.
	 */
	private Bitmap newPhoto;

	/**
	 * Camera target file, kept across activity recreation through onSaveInstanceState and onCreate
	 * so the crop step can still open it when the camera returns.
	 */
	private File mCurrentPhotoFile;

	/**
	 * Text of the last successful backup, written by the backup worker before it sends
	 * BACKUP_CONTACT_FINISH and shown by the handler.
	 */
	private String resultString = "";

	/**
	 * Progress dialog of the running operation; each starter replaces it, and the handler
	 * dismisses whatever it holds when a finishing message arrives.
	 */
	private ProgressDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_setting);
		newPhoto = null;
		// Restores the camera file path saved by onSaveInstanceState under the same key, so a
		// recreated activity can still crop the shot it asked for.
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString("mCurrentPhotoFile");
			if (path != null) {
				mCurrentPhotoFile = new File(path);
			}
		}

		btnMyPhoto = (ImageButton) findViewById(R.id.myInfoMyPhoto);
		etNote = (EditText) findViewById(R.id.myInfoInputNote);
		etName = (EditText) findViewById(R.id.myInfoInputName);
		etOffic = (EditText) findViewById(R.id.myInfoInputOffic);
		etHome = (EditText) findViewById(R.id.myInfoInputHome);
		etAddr = (EditText) findViewById(R.id.myInfoInputAddr);
		etCompany = (EditText) findViewById(R.id.myInfoInputCompany);
		btnSave = (Button) findViewById(R.id.myInfoSave);

		btnMyPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doPickPhotoAction();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveSetting();
			}
		});

		// Fills the fields at once from the info MyInfoManager already holds, then starts the
		// network refresh, which fills them again and loads the photo on success.
		loadSettingFromXml();
		loadSettingFromNet();
	}

	/**
	 * Shows the user's own photo, looked up by the IMS user name. If getContactPhoto returns a
	 * bitmap right away it is shown at once; on null the default image is shown, and the callback
	 * later posts any loaded bitmap to handler so the button is updated on the UI thread.
	 */
	private void loadMyPhoto() {
		Bitmap bmp = null;
		String myNumber = RcsSettings.getInstance().getUserProfileImsUserName();
		bmp = PhotoManager.getInstance().getContactPhoto(myNumber, null,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(final Bitmap imageDrawable, String task) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (imageDrawable != null) {
									btnMyPhoto.setImageBitmap(imageDrawable);
									btnMyPhoto.invalidate();
								}
							}
						});
					}
				}, true, 1);
		if (bmp != null) {
			btnMyPhoto.setImageBitmap(bmp);
		} else {
			btnMyPhoto.setImageResource(R.drawable.contact_default_photo);
		}
	}

	private void loadSettingFromXml() {
		ContactInfo move = MyInfoManager.getInstance().getMyInfo();
		etNote.setText(move.getNote());
		etName.setText(move.getName());
		etOffic.setText(move.getOfficeTel());
		etHome.setText(move.getHomeTel());
		etAddr.setText(move.getAddress());
		etCompany.setText(move.getCompany());
	}

	/**
	 * Asks MyInfoManager to refresh from the network on a worker thread; the handler reloads the
	 * fields only on LOAD_INFO_SUCCESS, so after a failure the values already shown stay.
	 */
	private void loadSettingFromNet() {
		dlg = ProgressDialog.show(this, "请稍候", "正在获取我的资料");
		new Thread() {
			public void run() {
				super.run();
				boolean result = MyInfoManager.getInstance()
						.loadMyInfoFromNet();
				if (result) {
					handler.sendEmptyMessage(LOAD_INFO_SUCCESS);
				} else {
					handler.sendEmptyMessage(LOAD_INFO_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Builds a new ContactInfo from the six fields and uploads it on a worker thread;
	 * concatenating with the empty string turns each Editable into a plain String.
	 */
	private void saveSetting() {
		dlg = ProgressDialog.show(this, "请稍候", "正在保存配置");
		new Thread() {
			public void run() {
				super.run();
				ContactInfo move = new ContactInfo();
				move.setNote("" + etNote.getText());
				move.setName("" + etName.getText());
				move.setOfficeTel("" + etOffic.getText());
				move.setHomeTel("" + etHome.getText());
				move.setAddress("" + etAddr.getText());
				move.setCompany("" + etCompany.getText());
				boolean result = MyInfoManager.getInstance()
						.uploadMyInfo(move);
				if (result) {
					handler.sendEmptyMessage(UPLOAD_INFO_SUCCESS);
				} else {
					handler.sendEmptyMessage(UPLOAD_INFO_FAIL);
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Drops any earlier items before adding the two entries whose ids 0 and 1 are matched in
		// onOptionsItemSelected.
		menu.clear();
		menu.add(0, 0, 0, "备份");
		menu.add(0, 1, 1, "恢复");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			backupContact();
			break;
		case 1:
			recoveryContact();
			break;
		default:
			break;
		}
		// Reports the item as handled for every id, including unknown ones.
		return true;
	}

	/**
	 * Runs the backup on a worker thread. A code other than 200 puts the result data's text into
	 * the message bundle under error; otherwise the BackupResult text goes to resultString, which
	 * the handler shows when no error is present.
	 */
	private void backupContact() {
		dlg = ProgressDialog.show(this, "请稍候", "正在备份联系人");
		new Thread() {
			public void run() {
				super.run();
				Result result = XdmManager.getInstance().backupContact();
				Message msg = handler.obtainMessage();
				msg.what = BACKUP_CONTACT_FINISH;
				if (result.getCode() != 200) {
					Bundle bb = new Bundle();
					bb.putString("error", result.getData().toString());
					msg.setData(bb);
				} else {
					BackupResult br = (BackupResult) result.getData();
					resultString = br.toString();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Restores in two stages: fetch contacts from XdmManager, then save them through
	 * PersonManager.recoveryContact, which also receives the handler. On code 200 it first sends
	 * DOWNLOAD_CONTACT_FINISH so the dialog text changes while saving, then stores the returned
	 * count under success; otherwise the error text goes under error.
	 */
	private void recoveryContact() {
		dlg = ProgressDialog.show(this, "请稍候", "正在恢复联系人");
		new Thread() {
			public void run() {
				super.run();
				Result result = XdmManager.getInstance().recoveryContact();
				Message msg = handler.obtainMessage();
				msg.what = RECOVERY_CONTACT_FINISH;
				if (result.getCode() != 200) {
					Bundle bb = new Bundle();
					bb.putString("error", result.getData().toString());
					msg.setData(bb);
				} else {
					handler.sendEmptyMessage(DOWNLOAD_CONTACT_FINISH);
					ArrayList<RecoveryContact> recoveryContacts = new ArrayList<RecoveryContact>();
					recoveryContacts = (ArrayList<RecoveryContact>) result
							.getData();
					int r = PersonManager.getInstance().recoveryContact(
							recoveryContacts, handler);
					Bundle bb = new Bundle();
					bb.putInt("success", r);
					msg.setData(bb);
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created with the activity, so it runs on the UI thread and may touch views; every branch
	 * except DOWNLOAD_CONTACT_FINISH dismisses the progress dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BACKUP_CONTACT_FINISH: {
				dlg.dismiss();
				Bundle b = msg.getData();
				if (b != null) {
					String error = b.getString("error");
					if (error != null) {
						showAltDlg("备份失败" + error);
						break;
					}
				}
				// Reached only when no error string was set, and the backup worker sets
				// resultString in exactly that case before sending.
				showAltDlg(resultString);
			}
				break;
			case DOWNLOAD_CONTACT_FINISH:
				// Sent partway through a restore; the dialog stays open and only its message
				// changes until RECOVERY_CONTACT_FINISH.
				dlg.setMessage("正在保存联系人");
				break;
			case RECOVERY_CONTACT_FINISH: {
				dlg.dismiss();
				Bundle b = msg.getData();
				if (b != null) {
					String error = b.getString("error");
					if (error != null) {
						showAltDlg("恢复失败" + error);
						break;
					}
					// Only a restore without an error reaches this call; the success count, 0 if
					// absent from the bundle, is shown next.
					TabMainActivity.setReloadType(1);
					int success = b.getInt("success");
					showAltDlg("成功恢复" + success + "个联系人");
				}
			}
				break;
			case LOAD_INFO_SUCCESS:
				dlg.dismiss();
				// Refills the fields from MyInfoManager, which now holds the refreshed info, and
				// only after that fetches the photo.
				loadSettingFromXml();
				Toast.makeText(MyInfoSettingActivity.this, "加载配置成功",
						Toast.LENGTH_LONG).show();
				loadMyPhoto();
				break;
			case LOAD_INFO_FAIL:
				dlg.dismiss();
				Toast.makeText(MyInfoSettingActivity.this, "加载配置失败",
						Toast.LENGTH_LONG).show();
				break;
			case UPLOAD_INFO_SUCCESS:
				dlg.dismiss();
				Toast.makeText(MyInfoSettingActivity.this, "保存配置成功",
						Toast.LENGTH_LONG).show();

				break;
			case UPLOAD_INFO_FAIL:
				dlg.dismiss();
				Toast.makeText(MyInfoSettingActivity.this, "保存配置失败",
						Toast.LENGTH_LONG).show();
				break;
			case UPLOAD_PHOTO_SUCCESS:
				dlg.dismiss();
				Toast.makeText(MyInfoSettingActivity.this, "保存图片成功",
						Toast.LENGTH_LONG).show();
				break;
			case UPLOAD_PHOTO_FAIL:
				dlg.dismiss();
				Toast.makeText(MyInfoSettingActivity.this, "保存图片失败",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Shows a cancelable alert whose single button just closes it.
	 */
	private void showAltDlg(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setCancelable(true).setMessage(message)
				.setPositiveButton("确定", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Offers camera or gallery in a light-themed chooser; choice 0 needs mounted external storage
	 * because the shot is written to PHOTO_DIR, choice 1 opens the gallery picker directly.
	 */
	private void doPickPhotoAction() {
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);

		String cancel = "返回";
		String[] choices;
		choices = new String[2];
		choices[0] = "拍照";
		choices[1] = "选择";
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

		builder.setTitle("请选择");
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch (which) {
				case 0: {
					final String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						doTakePhoto();
					} else {
						Toast.makeText(MyInfoSettingActivity.this, "没有SD卡",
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
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// This local dialog is separate from the dlg field, so the handler's dismiss calls never
		// close the chooser.
		final AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentPhotoFile != null) {
			outState.putString("mCurrentPhotoFile", mCurrentPhotoFile.getAbsolutePath());
		}
	}

	/**
	 * Creates PHOTO_DIR, picks a time-stamped file name and asks the camera to write there; the
	 * result arrives as CAMERA_WITH_DATA, and a missing camera app only produces a toast.
	 */
	protected void doTakePhoto() {
		try {
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());

			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG)
					.show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		// "android.media.action.IMAGE_CAPTURE"
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT makes the camera write the image to the given file, which doCropPhoto later
		// opens.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * Builds the name from the current time: the literal IMG, an underscore, yyyyMMdd, an
	 * underscore, HHmmss, then .jpg.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	protected void doPickPhotoFromGallery() {
		try {
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "photoPickerNotFoundText1",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gallery pick with crop extras asking for a square PHOTO_WIDTH by PHOTO_HEIGHT image returned
	 * inline in the data extra, which onActivityResult reads.
	 */
	public static Intent getPhotoPickIntent() {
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
		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA: {

			if (resultCode == Activity.RESULT_OK) {
				Bitmap photo = data.getParcelableExtra("data");
				if (photo == null) {
					break;
				}
				System.out.println("set new photo");
				btnMyPhoto.setImageBitmap(photo);
				newPhoto = photo;
				savePhoto();
			}

			break;
		}
		case CAMERA_WITH_DATA: {
			if (resultCode == Activity.RESULT_OK) {
				doCropPhoto(mCurrentPhotoFile);
			}
			break;
		}
		}
	}

	/**
	 * Uploads newPhoto on a worker thread; the handler reports the outcome with a toast.
	 */
	private void savePhoto() {
		dlg = ProgressDialog.show(this, "请稍候", "正在上传图片");
		new Thread() {
			public void run() {
				super.run();
				boolean result = MyInfoManager.getInstance()
						.uploadMyPhoto(newPhoto);
				if (result) {
					handler.sendEmptyMessage(UPLOAD_PHOTO_SUCCESS);
				} else {
					handler.sendEmptyMessage(UPLOAD_PHOTO_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Sends the camera file to the crop activity; any exception, not only a missing activity, ends
	 * in a toast.
	 */
	protected void doCropPhoto(File f) {
		try {
			final Uri uri = Uri.fromFile(f);
			Intent intent = getCropImageIntent(uri);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Same crop extras as getPhotoPickIntent, applied to an existing image URI through the crop
	 * action.
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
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
