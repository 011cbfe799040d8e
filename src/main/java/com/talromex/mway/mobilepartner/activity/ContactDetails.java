/*
 * Shows one contact's details, found by the "contactId" intent extra: name, group names, remark,
 * status text, address, company, photo and one row per phone number. All data comes from the
 * PersonManager singleton. Slower work (group names, remark, saving a name) runs on plain
 * background threads, which post a message code to the handler so the views are updated on the
 * main thread. Tapping a number row opens the CallManager operation menu, the delete button
 * removes one number or the whole contact, and the options menu opens AddContact. Whenever contact
 * data changes, the static ContactListActivity.bReSetAdapter flag is set so the list screen
 * rebuilds.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.PersonState;

import java.util.ArrayList;

/**
 * Registered as the click listener for the header, the delete and back buttons, and the info rows.
 * onClick then dispatches on the view id.
 */
public class ContactDetails extends Activity implements View.OnClickListener {

    private TextView noteText;

    private TextView nameText;

    private TextView displayText;

    private TextView remarkText;

    private TextView groupText;

    private TextView addrText;

    private TextView companyText;

    /**
     * Progress dialog created by saveContactName and dismissed by the handler when the name or
     * group update message arrives.
     */
    private ProgressDialog dlg;

    private Person person;

    /**
     * The contact's numbers in display order. After onCreate it is never null: a null result is
     * replaced by an empty list, and the list is reloaded after a number is deleted.
     */
    private ArrayList<String> phoneList;

    private Button delBtn;

    private ImageButton photoBtn;

    private LinearLayout phonesLayout;

    private String contactId;

    /**
     * The contact's primary number. It is used as the fallback name and to look up the PersonState
     * that drives the friend flag, the photo and the status fields.
     */
    private String normalNumber;

    /**
     * Group ids joined with underscores, as returned by getContactGroupId. updateContactGroup
     * splits it to build groupName.
     */
    private String groupId;

    /**
     * Written by the group worker thread and read by the handler once LOAD_GROUP_FINISH arrives.
     */
    private String groupName;

    /**
     * Request codes matched in onActivityResult to tell a name edit from a remark edit.
     */
    private static final int REQUEST_NAME = 0;

    private static final int REQUEST_REMARK = 1;

    /**
     * Operation codes passed through showSelectNumberDlg to handleOpera once a number is chosen.
     */
    private static final int TYPE_IGT_CALL = 0;

    private static final int TYPE_CS_CALL = 1;

    private static final int TYPE_SECOND_NUMBER_CALL = 2;

    private static final int TYPE_MESSAGE = 3;

    /**
     * Message codes that worker threads send to the handler to tell it which view to refresh.
     */
    private static final int LOAD_GROUP_FINISH = 0;

    private static final int UPDATE_CONTACT_GROUP_FINISH = 1;

    private static final int LOAD_REMARK_FINISH = 2;

    private static final int UPDATE_CONTACT_NAME_FINISH = 3;

    private static final int DEL_CONTACT_FINISH = 4;

    /**
     * Starts empty. It is filled either from the cached Person or by the loadContactRemark thread
     * before LOAD_REMARK_FINISH is sent.
     */
    private String remark = "";

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs
     * there and may touch views even when the message was sent from a worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_GROUP_FINISH:
                    groupText.setText(groupName);
                    break;
                case UPDATE_CONTACT_GROUP_FINISH:
                    dlg.dismiss();
                    // Runs the group lookup again after the dialog closes, so groupText shows the
                    // new group names; the toast confirms the change.
                    updateContactGroup();
                    Toast.makeText(ContactDetails.this, R.string.add_group_ok, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case LOAD_REMARK_FINISH:
                    remarkText.setText(remark);
                    break;
                case UPDATE_CONTACT_NAME_FINISH:
                    dlg.dismiss();
                    // Only the list screen's flag is set here; nameText was already updated in
                    // onActivityResult.
                    ContactListActivity.bReSetAdapter = true;
                    break;
                case DEL_CONTACT_FINISH:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details);

        // Without a usable id there is nothing to show, so the activity closes right after setting
        // its layout and binds no views.
        contactId = getIntent().getStringExtra("contactId");
        if (contactId == null || contactId.equals("")) {
            finish();
            return;
        }

        // get person
        person = PersonManager.getInstance().getContactById(contactId);
        // An id that PersonManager does not know also closes the screen, so the code below can
        // assume person is non-null.
        if (person == null) {
            finish();
            return;
        }

        // deleteBtn and delBtn are the same view, since both come from R.id.delete_contact.
        // Setting the listener twice still leaves one listener.
        Button deleteBtn = (Button) findViewById(R.id.delete_contact);
        Button backBtn = (Button) findViewById(R.id.backbtn);
        photoBtn = (ImageButton) findViewById(R.id.contact_head);
        displayText = (TextView) findViewById(R.id.contact_display_textview);
        noteText = (TextView) findViewById(R.id.contact_note_textview);
        nameText = (TextView) findViewById(R.id.contactName_textview);
        groupText = (TextView) findViewById(R.id.contactgroup_textview);
        remarkText = (TextView) findViewById(R.id.contactRemark_textview);
        delBtn = (Button) findViewById(R.id.delete_contact);
        addrText = (TextView) findViewById(R.id.contact_info_address);
        companyText = (TextView) findViewById(R.id.contactcompany_textview);
        phonesLayout = (LinearLayout) findViewById(R.id.contact_phones_layout);
        LinearLayout contactName = (LinearLayout) findViewById(R.id.contact_name_layout);
        LinearLayout contactgroup = (LinearLayout) findViewById(R.id.contactgroup_layout);
        LinearLayout contactaddress = (LinearLayout) findViewById(R.id.contactaddress_layout);
        LinearLayout contactcompany = (LinearLayout) findViewById(R.id.contactcompany_layout);
        LinearLayout contactRemark = (LinearLayout) findViewById(R.id.contact_remark_layout);

        deleteBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        contactName.setOnClickListener(this);
        contactgroup.setOnClickListener(this);
        contactaddress.setOnClickListener(this);
        contactcompany.setOnClickListener(this);
        contactRemark.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        photoBtn.setOnClickListener(this);

        // init phoneList
        phoneList = PersonManager.getInstance().getPhoneListByContactId(contactId);
        // The null guard lets initPhones, onClick and showSelectNumberDlg call size() without
        // checks.
        if (phoneList == null) {
            phoneList = new ArrayList<String>();
        }
        normalNumber = PersonManager.getInstance().getNormalPhoneByContactId(contactId);

        // set name & display name
        String name = person.getName();
        // A contact with no name shows its primary number in both the title and the name row.
        if (name == null || name.equals("")) {
            name = normalNumber;
        }
        nameText.setText(name);
        displayText.setText(name);

        // set group
        updateContactGroup();

        // set remark
        remark = person.getRemark();
        // A remark cached on the Person is shown at once. Otherwise it is fetched from
        // PersonManager on a worker thread and shown later by the handler.
        if (remark == null || remark.equals("")) {
            loadContactRemark();
        } else {
            remarkText.setText(person.getRemark());
        }

        // init phones
        initPhones();
    }

    /**
     * Rebuilds the phone rows from scratch using the current phoneList and normalNumber, so it can
     * be called again after a number is deleted. The PersonState for the primary number fills the
     * status, address and company fields and sets the friend flag passed to the photo loader.
     */
    private void initPhones() {
        // get person state from normalNumber
        PersonState state = PersonManager.getInstance().getPersonStateByNumber(normalNumber);
        boolean bFriend = false;
        // update noteText & addrText & companyText
        if (state != null) {
            noteText.setText(state.getContent());
            addrText.setText(state.getAddress());
            companyText.setText(state.getCompany());
            bFriend = true;
        } else {
            noteText.setText("");
            addrText.setText("");
            companyText.setText("");
        }

        // update photo
        PhotoManager.getInstance().setPhotoToImage(normalNumber, person.getId(), photoBtn, bFriend);

        // Clears the old rows first so a repeat call does not add duplicate rows.
        phonesLayout.removeAllViews();
        
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
        
        // update phones
        if (phoneList == null || phoneList.size() <= 0) {
        	LinearLayout phoneLayout = (LinearLayout)layoutInflater.inflate(
        			R.layout.phone_layout, null);
        	LinearLayout layout = (LinearLayout)phoneLayout.
        							findViewById(R.id.phoneLayout);
        	ImageButton delBtn = (ImageButton)phoneLayout.
    								findViewById(R.id.delPhoneBtn);
            EditText phoneText = (EditText) phoneLayout.
            						findViewById(R.id.contacttelephone_textview);
            
            delBtn.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
            
            layout.setBackgroundResource(R.drawable.setting_bg_top_s);
            layout.setClickable(true);
            phonesLayout.addView(phoneLayout);
            return;
        }

        int size = phoneList.size();
        // Each row is inflated from phone_layout with no parent and added to phonesLayout at the
        // end of its loop pass.
        LinearLayout[] phoneLayout = new LinearLayout[size];
        for (int i = 0; i < size; i++) {
            final String number = phoneList.get(i);
            phoneLayout[i] = (LinearLayout)layoutInflater.inflate(
            		R.layout.phone_layout, null);
            LinearLayout layout = (LinearLayout)phoneLayout[i].
            		findViewById(R.id.phoneLayout);
            EditText phoneText = (EditText) phoneLayout[i].
            		findViewById(R.id.contacttelephone_textview);
            TextView phoneText2 = (TextView) phoneLayout[i].
            		findViewById(R.id.contacttelephone_textview2);
            ImageView contactRegIcon = (ImageView) phoneLayout[i].
            		findViewById(R.id.contact_reg_icon);
            ImageButton delBtn = (ImageButton)phoneLayout[i].
            		findViewById(R.id.delPhoneBtn);
            
            // The rows are read-only here: the editable field and the delete icon are hidden and
            // the plain text view shows the number.
            delBtn.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
            phoneText2.setVisibility(View.VISIBLE);
            
            // The first row uses the top background and every later row the middle one; for three
            // numbers that gives top, middle, middle.
            if (i == 0) {
            	layout.setBackgroundResource(R.drawable.setting_bg_top_s);
            }
            else {
            	layout.setBackgroundResource(R.drawable.setting_bg_middle_s);
            }

            phoneText2.setText(number);

            boolean b = false;
            // check the number is friend or not
            state = PersonManager.getInstance().getPersonStateByNumber(number);
            if (state != null) {
                b = true;
                contactRegIcon.setVisibility(View.VISIBLE);
            } else {
                b = false;
                contactRegIcon.setVisibility(View.INVISIBLE);
            }
            // Final copies are needed because the anonymous listener captures number and isFriend
            // for its row.
            final boolean isFriend = b;
            layout.setClickable(true);
            layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallManager.showOperaMenu(ContactDetails.this, number, isFriend);
				}
			});
            
            phonesLayout.addView(phoneLayout[i]);
        }
    }

    private void updateContactGroup() {
        groupId = PersonManager.getInstance().getContactGroupId(person.getId());
        groupName = "";
        // With no group ids, the message is posted at once and groupText is cleared to the empty
        // groupName.
        if (groupId == null || groupId.equals("")) {
            handler.sendEmptyMessage(LOAD_GROUP_FINISH);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                super.run();
                // Each id is prefixed with a full-width comma and empty pieces are skipped. For
                // example "_3_7" splits into "", "3", "7" and builds "，A，B" from the two group
                // names; substring(1) then removes the leading separator to give "A，B".
                String[] groups = groupId.split("_");
                int size = groups.length;
                for (int i = 0; i < size; i++) {
                    if (groups[i].equals("")) {
                        continue;
                    }
                    groupName += "，";
                    groupName += PersonManager.getInstance().getGroupNameByGroupId(groups[i]);
                }
                if (groupName.length() > 0) {
                    groupName = groupName.substring(1);
                }
                handler.sendEmptyMessage(LOAD_GROUP_FINISH);
            }
        }.start();

    }

    private void loadContactRemark() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Runs on the worker thread. The handler shows the value once LOAD_REMARK_FINISH
                // arrives.
                remark = PersonManager.getInstance().getContactNotes(person.getId());
                handler.sendEmptyMessage(LOAD_REMARK_FINISH);
            }
        }.start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                finish();
                break;
            case R.id.message:
                showSelectNumberDlg(TYPE_MESSAGE);
                break;
            case R.id.delete_contact: {
            	// With more than one number, the dialog lists "delete" plus each number, followed
            	// by one extra item that deletes the whole contact at index size. With two
            	// numbers, items 0 and 1 delete a number and item 2 deletes the contact.
            	final int size = phoneList.size();
            	if (size > 1) {
            		String[] numbers = new String[size + 1];
            		for (int i = 0; i < size; i++) {
                        numbers[i] = getString(R.string.delete) + phoneList.get(i);
                    }
            		numbers[size] = getString(R.string.delete_contact);
            		new AlertDialog.Builder(this).setTitle(R.string.tip).setItems(numbers, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The last item deletes the contact, refreshes the contact count,
							// flags the list for rebuild and closes this screen.
							if (which == size) {
								PersonManager.getInstance().deleteContact(person.getId());
		                        PersonManager.getInstance().initContactCount();
		                        ContactListActivity.bReSetAdapter = true;
		                        finish();
		                        return;
							}
							final String number = phoneList.get(which);
							PersonManager.getInstance().deleteNumber(person.getId(), number);
							// The list and the primary number are reloaded, because the deleted
							// number may have been the primary one, which changes the friend flag
							// and the photo.
							phoneList = PersonManager.getInstance().getPhoneListByContactId(contactId);
							if (phoneList == null) {
								phoneList = new ArrayList<String>();
							}
							normalNumber = PersonManager.getInstance().getNormalPhoneByContactId(contactId);
					        boolean bFriend = false;
					        PersonState state = PersonManager.getInstance().getPersonStateByNumber(normalNumber);
					        if (state != null) {
					            bFriend = true;
					        }
					        PhotoManager.getInstance().
					        	setPhotoToImage(normalNumber, person.getId(), photoBtn, bFriend);
					        // Rebuilds the rows from the reloaded list while the screen stays
					        // open.
					        initPhones();
					        ContactListActivity.bReSetAdapter = true;
						}
					}).setNegativeButton(R.string.cancel, null).show();
            		return;
            	}
                // With zero or one number, a yes/no dialog that names the contact asks before the
                // whole contact is deleted.
                String contactName = person.getName();
                new AlertDialog.Builder(this).setTitle(R.string.tip)
                        .setMessage("确定删除" + contactName + "吗？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PersonManager.getInstance().deleteContact(person.getId());
                                PersonManager.getInstance().initContactCount();
                                ContactListActivity.bReSetAdapter = true;
                                ContactDetails.this.finish();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
            }
            case R.id.call_igt:
                showSelectNumberDlg(TYPE_IGT_CALL);
                break;
            case R.id.call_cs:
                showSelectNumberDlg(TYPE_CS_CALL);
                break;
            case R.id.call_second_number:
                showSelectNumberDlg(TYPE_SECOND_NUMBER_CALL);
                break;
            // These info rows do not edit anything: tapping one only moves focus to its text view.
            case R.id.contactgroup_layout: {
                groupText.requestFocus();
                groupText.requestFocusFromTouch();
                break;
            }
            case R.id.contactaddress_layout: {
                addrText.requestFocus();
                addrText.requestFocusFromTouch();
                break;
            }
            case R.id.contactcompany_layout: {
                companyText.requestFocus();
                companyText.requestFocusFromTouch();
                break;
            }
            case R.id.contact_remark_layout: {
                remarkText.requestFocus();
                remarkText.requestFocusFromTouch();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Picks the number for an operation. A single number is used directly, several open a chooser,
     * and an empty list only shows a toast.
     */
    private void showSelectNumberDlg(final int type) {
        int size = phoneList.size();
        if (size == 1) {
            handleOpera(phoneList.get(0), type);
            return;
        } else if (size > 1) {
            // The chooser reads items, a copy taken when the dialog opens, so which always maps to
            // the number the user saw.
            final String items[] = new String[size];
            for (int i = 0; i < size; i++) {
                items[i] = phoneList.get(i);
            }
            new AlertDialog.Builder(this).setTitle(R.string.choice_number).setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handleOpera(items[which], type);
                        }
                    }).show();
        } else {
            Toast.makeText(this, R.string.number_null, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps an operation code to its CallManager call. Unknown codes do nothing.
     */
    private void handleOpera(String number, int type) {
        switch (type) {
            case TYPE_IGT_CALL:
                CallManager.makeCall(this, number, MediaType.Audio);
                break;
            case TYPE_CS_CALL:
                CallManager.callPhoneWithoutSelect(this, number);
                break;
            case TYPE_SECOND_NUMBER_CALL:
                // A second-number call goes ahead only when SecondNumberManager reports the
                // feature enabled; otherwise a toast is shown.
                if (SecondNumberManager.getInstance().hasEnableSecondNumber()) {
                    CallManager.callPhoneOnlyFHM(this, number);
                } else {
                    Toast.makeText(this, R.string.no_second_number, Toast.LENGTH_SHORT).show();
                }
                break;
            case TYPE_MESSAGE:
                CallManager.sendMessageOrSms(this, number);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed edits leave everything unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // This local contactId comes from the Person and hides the field of the same name.
        String contactId = person.getId();
        switch (requestCode) {
            case REQUEST_NAME:
                String name = data.getStringExtra("content");
                nameText.setText(name);
                // The new name is shown at once, then saved in the background behind a progress
                // dialog.
                saveContactName(name);
                break;
            case REQUEST_REMARK:
                String remark = data.getStringExtra("content");
                remarkText.setText(remark);
                // The remark is saved on the calling thread, with no progress dialog, unlike the
                // name.
                PersonManager.getInstance().updateContactRemark(contactId, remark);
                break;
            default:
                break;

        }
    }

    /**
     * Shows a progress dialog, then updates the name and reloads every person from the database on
     * a worker thread, so PersonManager's cached data reflects the new name. The handler dismisses
     * the dialog on UPDATE_CONTACT_NAME_FINISH.
     */
    private void saveContactName(final String name) {
        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.saving_name));
        final String contactId = person.getId();
        new Thread() {
            @Override
            public void run() {
                super.run();
                PersonManager.getInstance().updateContactName(contactId, name);
                PersonManager.getInstance().loadAllPersonFromDB();
                handler.sendEmptyMessage(UPDATE_CONTACT_NAME_FINISH);
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Item id 0 is the Edit entry added in onPrepareOptionsMenu. It opens AddContact for
        	// the same contact and finishes this screen.
        	case 0: {
                Intent intent = new Intent(this, AddContact.class);
                intent.putExtra("contactId", contactId);
                startActivity(intent);
                finish();
                break;
        	}
        }
        // Returns true for every item, including ids with no case.
        return true;
    }

    @Override   
    public boolean onPrepareOptionsMenu(Menu menu) {   
        // The menu is cleared each time it is prepared, so repeated openings show exactly one Edit
        // item.
        menu.clear();
        menu.add(0, 0, 0, R.string.edit).setIcon(R.drawable.menu_edit);
        return true;
    }

}
