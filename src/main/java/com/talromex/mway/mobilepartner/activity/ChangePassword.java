/*
 * Lets the user change the account password stored in RcsSettings. The save button first runs
 * checkOldPassword, which checks the three fields in a fixed order and shows a toast for the first
 * problem found. Only when every check passes does save send the new password on a background
 * thread. On result code 200 the new password replaces the stored one, and if the "remember"
 * setting is true the saved "password" setting is blanked. The handler then shows a toast and
 * either closes the screen or leaves it open after a failure.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class ChangePassword extends Activity implements View.OnClickListener {
    private static final int CHANGE_PASSWORD_OK = 1;
    private static final int CHANGE_PASSWORD_FAIL = 0;

    /**
     * Old, new and repeated password fields, read again on each save attempt.
     */
    private EditText oldET, newET, repET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);
        oldET = (EditText) findViewById(R.id.passwordOld);
        newET = (EditText) findViewById(R.id.passwordNew);
        repET = (EditText) findViewById(R.id.passwordRep);

        Button btnSave = (Button) findViewById(R.id.save_btn);
        backBtn.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                finish();
                break;

            case R.id.save_btn:
                if (checkOldPassword()) {
                    save();
                }
                break;
        }
    }

    /**
     * Checks run in this order: old empty, new empty, repeat empty, new and repeat differ, old
     * differs from the stored password, new format wrong. Only the first failure is shown, so an
     * empty new field hides a wrong old password.
     */
    private boolean checkOldPassword() {
        boolean success = false;
        String old = oldET.getText().toString();
        if (TextUtils.isEmpty(old)) {
            Toast.makeText(this, R.string.old_number_cant_null,
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            String newP = newET.getText().toString();
            if (TextUtils.isEmpty(newP)) {
                Toast.makeText(this, R.string.new_number_cant_null,
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                String rep = repET.getText().toString();
                if (TextUtils.isEmpty(rep)) {
                    Toast.makeText(this, R.string.rep_number_cant_null,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (!newP.equals(rep)) {
                        Toast.makeText(this, R.string.new_rep_no_same,
                                Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        String savePassword = RcsSettings
                                .getInstance()
                                .getUserProfileXdmPassword();
                        // The old password is compared against the locally stored value, not
                        // checked with the server, and no request is sent before this passes.
                        if (!savePassword.equals(old)) {
                            Toast.makeText(this, R.string.password_error,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // The format check comes last, so a mismatch between new and repeat is
                            // reported before a bad format.
                            if (!ifNewPassworOK(newP)) {
                                Toast.makeText(this,
                                        R.string.new_wrong_format,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                success = true;
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    private boolean ifNewPassworOK(String newPassword) {
        // matches() needs the whole string to fit, so the password must be 6 to 16 ASCII letters
        // or digits: "abc123" passes, while "abc12" (five characters) and "abc123!" fail.
        return newPassword.matches("^[a-zA-Z0-9]{6,16}");
    }

    private void save() {
        // The value is read on the main thread before the worker starts, so later edits do not
        // change what is sent.
        final String password = newET.getText().toString();
        new Thread() {

            public void run() {
                super.run();
                XdmManager manager = XdmManager.getInstance();
                Result result = manager.putIgtPassword(password);
                // Here success is code 200, unlike the reminder screens, which test for 0.
                if (result.getCode() == 200) {
                    // The local copy changes only after the server accepted the new password,
                    // which keeps the next old-password check in step with the server.
                    RcsSettings.getInstance().setUserProfileXdmPassword(
                            password);
                    boolean record = SettingUtils.getSetting(
                            ChangePassword.this, "remember", false);
                    // When the "remember" setting is true, the saved "password" setting is set to
                    // an empty string.
                    if (record == true) {
                        SettingUtils.setSetting(
                                ChangePassword.this, "password", "");
                    }
                    handler.sendEmptyMessage(CHANGE_PASSWORD_OK);
                } else {
                    Message msg = handler.obtainMessage(CHANGE_PASSWORD_FAIL,
                            result.getData());
                    handler.sendMessage(msg);
                }
            };
        }.start();
    }

    /**
     * Created at construction on the main thread, so the worker's messages are handled there; a
     * failure leaves the screen open for another attempt.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHANGE_PASSWORD_OK:
                    Toast.makeText(ChangePassword.this,
                            R.string.change_password_ok,
                            Toast.LENGTH_LONG)
                            .show();
                    finish();
                    break;
                case CHANGE_PASSWORD_FAIL:
                    Toast.makeText(ChangePassword.this,
                            R.string.change_password_fail,
                            Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        };
    };
}
