/*
 * Lets the user pick phone numbers from the device contacts and returns them to the caller as one
 * string in the "numbers" result extra, with entries joined by ";". There are three ways to
 * choose: tick rows in a searchable list, pick a saved group, or type a single number. Contact
 * queries and group lookups run on plain worker threads and post their results to the activity's
 * Handler, which installs a new adapter or finishes the activity. The activity and the adapter
 * share one selectedList by reference, so ticks made by item clicks show up as checked boxes after
 * a refresh. A letter index view calls back through LetterInterface to show a floating letter and
 * jump to the first row with that letter.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.LetterInterface;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.ContactGroup;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.ArrayList;

/**
 * Handles the back, group and manual-input buttons through onClick, and receives letter-index
 * callbacks from LetterView through the LetterInterface methods.
 */
public class ContactNumberSelectActivity extends Activity implements OnClickListener,LetterInterface {

	private ImageButton btnBack;
	private EditText editText;
	private ImageButton btnClear;
	private Button btnOK;
	private Button btnGroup;
	private Button btnInput;
	private LetterView letterView;
	private TextView floatText;
	private ListView listView;
    /**
     * Replaced as a whole on each SEARCH_FINISHED message. Item clicks index into it by position,
     * so it must be the same list the current adapter was built on.
     */
    private ArrayList<Person> contactList;
	/**
	 * Holds phone numbers, not contact ids. Toggling goes through equals, so two rows that carry
	 * the same number are checked and unchecked together.
	 */
	private ArrayList<String> selectedList;
    /**
     * Contacts column used to filter searches, to order results and as the pinyin value that the
     * section letter is derived from.
     */
    private static final String SORT_KEY = "sort_key";
    /**
     * Read once in onCreate. The group dialog relies on its order staying the same, because it
     * maps the tapped index back into this list.
     */
    private ArrayList<ContactGroup> groupShowList;
    /**
     * Set by getNumbersInGroup and dismissed by the handler on either group outcome, finish or
     * empty.
     */
    private ProgressDialog dlg;

	public static final int TYPE_ALL = 0;
	public static final int TYPE_NO_REGISTERED = 1;
	public static final int TYPE_NO_IN_GROUP = 2;
	public static final int TYPE_NEW_CHAT = 3;

	public static final String NUMBER_SPLIT = ";";
	/**
	 * When false, loadContact drops any number that PersonManager already has a PersonState for.
	 * Taken from the "showReg" intent extra and defaults to true.
	 */
	private boolean bShowReg = true;

	/**
	 * Message codes that worker threads send to the handler.
	 */
	private static final int SEARCH_FINISHED = 0;
	private static final int GET_GROUP_NUMBERS_FINISH = 2;
	private static final int GET_GROUP_NUMBERS_NULL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, or those calls return
		// null.
		setContentView(R.layout.contact_select);
		selectedList = new ArrayList<String>();
		groupShowList = PersonManager.getInstance().getGroupList();
		bShowReg = getIntent().getBooleanExtra("showReg", true);

		btnBack = (ImageButton) findViewById(R.id.btnBack);
		editText = (EditText) findViewById(R.id.etSearch);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		listView = (ListView) findViewById(R.id.contactSelectListView);
		btnOK = (Button) findViewById(R.id.contactSelectBtnOK);
		btnGroup = (Button) findViewById(R.id.contactSelectBtnGroup);
		btnInput = (Button) findViewById(R.id.contactSelectBtnInput);
		floatText = (TextView) findViewById(R.id.floatText);
		letterView = (LetterView) findViewById(R.id.letterView);
		// Registers this activity so the letter view can call loading, noLoading and
		// setListSeletion on it.
		letterView.setActivity(this);

		btnGroup.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnInput.setOnClickListener(this);
		btnClear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editText.setText("");
			}
		});
		btnOK.setText(R.string.ok);
		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Puts a separator before every number and then strips the first one. Example:
				// selected ["123","456"] gives ";123;456", which becomes "123;456". With nothing
				// selected the result is "" and is still returned with RESULT_OK.
				StringBuffer bufNum = new StringBuffer();
				int size = selectedList.size();
				for (int i = 0; i < size; i++) {
					bufNum.append(NUMBER_SPLIT);
					bufNum.append(selectedList.get(i));
				}
				String numbers = bufNum.toString();
				if (numbers.length() > 0) {
					numbers = numbers.substring(NUMBER_SPLIT.length());
				}
				Intent intent = new Intent();
				intent.putExtra("numbers", numbers);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Starts a new query thread on every edit. The clear button is shown even when the
			// text has just become empty; in that case the query reloads all contacts.
			public void afterTextChanged(Editable s) {
				btnClear.setVisibility(View.VISIBLE);
				final String input = s.toString();
				new Thread() {
					public void run() {
						// The list goes to the UI thread as msg.obj, because views may only be
						// touched from the thread the handler was created on.
						handler.obtainMessage(SEARCH_FINISHED, loadContact(input)).sendToTarget();
					}
				}.start();

			}
		});
		listView.setOnItemClickListener(itemListener);
		listView.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                // On idle, image loading resumes and visible rows are rebound so they can pick up
                // photos that were skipped during a fling.
                case OnScrollListener.SCROLL_STATE_IDLE:
                    // Resume loading images when the list is idle
                    PhotoManager.getInstance().loadStart();
                    refreshList();
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Starting a drag also hides the soft keyboard so more of the list is visible.
                    closeKB();
                    PhotoManager.getInstance().loadStart();
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    // Pause loading images while the list is flinging
                    PhotoManager.getInstance().loadStop();
                    break;
                default:
                    break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });
		// Sets the OK label to show a count of 0 before any selection is made.
		updateButton();
		new Thread() {
			public void run() {
				// Initial load with empty input, so there is no filter and every phone row is
				// returned.
				handler.obtainMessage(SEARCH_FINISHED, loadContact("")).sendToTarget();
			}
		}.start();
	}

	/**
	 * Reads the device phone rows on a worker thread. The column indexes 0 to 3 follow the
	 * projection order: raw contact id, number, display name, sort key. Each phone row becomes its
	 * own Person, so a contact with two numbers appears twice.
	 */
	private ArrayList<Person> loadContact(String input) {
		ArrayList<Person> list = new ArrayList<Person>();
		Uri uri = Phone.CONTENT_URI;
		String where = null;
		String[] whereArgs = null;
		// An empty input means no selection, so every phone row is returned in sort-key order.
		if (!input.equals("")) {
			where = SORT_KEY + " like ?";
			whereArgs = new String[] { getWhereString(input) };
		}
		Cursor c = getContentResolver().query(uri, new String[] {
				Phone.RAW_CONTACT_ID, Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, SORT_KEY },
				where, whereArgs, SORT_KEY);
		// moveToFirst returns false for an empty result, so the loop is skipped and an empty list
		// is returned.
		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String number = c.getString(1);
				// Rows without a number are skipped; the cursor must still be advanced before
				// continue, or the loop would never end.
				if (TextUtils.isEmpty(number)) {
					c.moveToNext();
					continue;
				}
                PersonState ps = PersonManager.getInstance().getPersonStateByNumber(number);
				if (ps != null) {
					if (!bShowReg) {
						c.moveToNext();
						continue;
					}
				}
				Person p = new Person();
				p.id = c.getString(0);
				p.number = number;
				p.name = c.getString(2);
				p.pinyin = c.getString(3);
				// The section letter comes from the sort key; the list headers and the letter jump
				// both compare against it.
				p.alpha = Utils.getAlpha(p.pinyin);
				list.add(p);
				c.moveToNext();
			}
		}
		// The cursor is closed on both the empty and the filled path.
		if (c != null) {
			c.close();
		}
		return list;
	}

    // Builds a LIKE pattern that matches the input characters in order
    private String getWhereString(String input) {
        StringBuffer buf = new StringBuffer();
        char[] c = input.toCharArray();
        // Example: "ab*c" gives "%a%b%c%". The '*' is dropped, and every kept character is
        // followed by '%', so any sort key with a, b, c in that order matches.
        buf.append("%");
        for (int i = 0; i < c.length; i++) {
            char ch = c[i];
            if (ch == Character.valueOf('*')
                    || ch == Character.valueOf('.')
                    || ch == Character.valueOf('+')
                    || ch == Character.valueOf('/')) {
                continue;
            }
            buf.append(ch);
            buf.append("%");
        }
        return buf.toString();
    }
    
    /**
     * Rebinds the visible rows without replacing the data; it assumes a ContactListAdapter has
     * already been set.
     */
    private void refreshList(){
        ((ContactListAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

	/**
	 * A new adapter is built for every result. Checkboxes stay correct across searches because the
	 * same selectedList object is passed in. showRegiste is false here, so headers always group by
	 * letter.
	 */
	private void setListAdapter() {
		listView.setAdapter(new ContactListAdapter(this, contactList, listView,
				true, selectedList, false));
	}

	OnItemClickListener itemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position maps straight into contactList because the adapter has no header rows
			// and was built on this list.
			String number = contactList.get(position).number;
			if (selectedList.contains(number)) {
				selectedList.remove(number);
			} else {
				selectedList.add(number);
			}
			// The label and the checkboxes are updated right away; the result is only sent when OK
			// is pressed.
			updateButton();
			refreshList();
		}
	};

	/**
	 * Created on the UI thread when the activity is constructed, so messages from worker threads
	 * are handled on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_FINISHED:
				contactList = (ArrayList<Person>) msg.obj;
				setListAdapter();
	            break;
			case GET_GROUP_NUMBERS_FINISH:
			    dlg.dismiss();
				// Concatenating with "" turns msg.obj into its String form.
				String numbers = "" + msg.obj;
				Intent intent = new Intent();
				intent.putExtra("numbers", numbers);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
            case GET_GROUP_NUMBERS_NULL:
                // A group with no numbers leaves the activity open and only shows a toast.
                dlg.dismiss();
                Toast.makeText(ContactNumberSelectActivity.this, R.string.group_number_null, Toast.LENGTH_SHORT).show();
                break;
			}
		}
	};

	private void updateButton() {
		// Shows the OK text followed by the count, e.g. three selected numbers give OK text plus
		// "(3)".
		btnOK.setText(getString(R.string.ok) + "(" + selectedList.size() + ")");
	}

	/**
	 * One phone row of the query. alpha is the section letter used for headers and for the letter
	 * jump.
	 */
	class Person {
		String id = "";
		String name = "";
		String number = "";
		String pinyin = "";
		String alpha = "";
	}

	public void closeKB(){
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The keyboard is only hidden if the input method reports that it is active.
	    if(imm.isActive()){
	    	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	    }
	    
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		case R.id.contactSelectBtnGroup:
			showGroupDlg();
			break;

		case R.id.contactSelectBtnInput:
			showInputDlg();
			break;
		}
	}

	/**
	 * Inflates a one-field dialog limited to phone input; the local editText hides the search
	 * field. Blank or whitespace-only input shows a toast and opens a fresh dialog. Otherwise the
	 * trimmed number alone is returned, ignoring any ticked rows.
	 */
	public void showInputDlg() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.add_group_dlg, null);
		final EditText editText = (EditText) textEntryView
				.findViewById(R.id.InputET);
		TextView inputTV = (TextView) textEntryView.findViewById(R.id.inputTV);
		inputTV.setText(R.string.number);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ContactNumberSelectActivity.this).setTitle(
				R.string.input_number).setView(textEntryView).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String number = editText.getText().toString();
						if (number.trim().equals("")) {
							Toast.makeText(ContactNumberSelectActivity.this,
									R.string.number_cant_null, Toast.LENGTH_LONG)
									.show();
							showInputDlg();
						} else {
							returnInputNumber(number.trim());
						}

					}
				}).setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Uses the same "numbers" extra as multi-select, so callers handle a typed number the same way
	 * as one picked entry.
	 */
	private void returnInputNumber(String number) {
		Intent intent = new Intent();
		intent.putExtra("numbers", number);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void showGroupDlg() {
		int size = groupShowList.size();
		if (size > 0) {
			// The names array follows the order of groupShowList, so the tapped index selects the
			// matching group id.
			final String[] items = new String[size];
			for (int i = 0; i < size; i++) {
				items[i] = groupShowList.get(i).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ContactNumberSelectActivity.this);
			builder.setTitle(R.string.select_group).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getNumbersInGroup(groupShowList.get(which).getId());
						}
					});
			AlertDialog ad = builder.create();
			// Tapping outside the dialog cancels it without choosing a group.
			ad.setCanceledOnTouchOutside(true);
			ad.show();
		} else {
			Toast.makeText(ContactNumberSelectActivity.this,
					R.string.group_null, Toast.LENGTH_SHORT).show();
		}
	}

	private void getNumbersInGroup(final String groupId) {
		// The progress dialog is shown before the thread starts, so the handler always has a
		// dialog to dismiss.
		dlg = ProgressDialog.show(ContactNumberSelectActivity.this,
				getString(R.string.please_wait),
				getString(R.string.getting_number));
		new Thread() {
			public void run() {
				super.run();
				String numbers = PersonManager.getInstance()
						.getNumbersByGroupId(groupId);
				// Null or blank results are sent as GET_GROUP_NUMBERS_NULL; any other string is
				// passed through unchanged as the result.
				if (numbers == null || "".equals(numbers.trim())) {
				    handler.sendEmptyMessage(GET_GROUP_NUMBERS_NULL);
				} else {
				    Message msg = handler.obtainMessage(GET_GROUP_NUMBERS_FINISH, numbers);
				    handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Binds Person rows to recycled item views. It keeps references to the caller's contact and
	 * selection lists rather than copies, so changes to selectedList appear after
	 * notifyDataSetChanged.
	 */
	public class ContactListAdapter extends BaseAdapter {

		Context context;
		LayoutInflater mInflater;
		ArrayList<Person> contactList;
		ListView listView;
		boolean selectMode;
		ArrayList<String> selectedList;
		private Drawable defaultPhoto = null;
		/**
		 * Built on the UI thread along with the adapter, and used to post photo callbacks back
		 * onto that thread.
		 */
		Handler handler = new Handler();
		boolean showRegiste;
		public ContactListAdapter(Context context,
				ArrayList<Person> contactList, ListView listView,
				boolean selectMode, ArrayList<String> selectedList,boolean showRegiste) {
			super();
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.contactList = contactList;
			this.listView = listView;
			this.selectMode = selectMode;
			this.selectedList = selectedList;
			this.showRegiste = showRegiste;
			if (defaultPhoto == null) {
				defaultPhoto = context.getResources().getDrawable(
						R.drawable.contact_default_photo);
			}
		}

		@Override
		public int getCount() {
			return contactList.size();
		}

		@Override
		public Object getItem(int position) {
			return contactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListHolder holder;
			View v;
			// Holders are stored in view tags, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.contact_list_item, null);
				holder = new ListHolder();
				holder.alpha = (TextView) v.findViewById(R.id.alphaView);
				holder.name = (TextView) v.findViewById(R.id.userName);
				holder.state = (TextView) v.findViewById(R.id.userStateText);
				holder.number = (TextView) v.findViewById(R.id.number);
				holder.photo = (ImageView) v.findViewById(R.id.userPhoto);
				holder.regIcon = (ImageView) v.findViewById(R.id.userRegIcon);
				holder.stateIcon = (ImageView) v.findViewById(R.id.userStateIcon);
				holder.invite = (Button) v.findViewById(R.id.userInvite);
				holder.check = (CheckBox) v.findViewById(R.id.userCheck);
				v.setTag(holder);
				
			} else {
				v = convertView;
				holder = (ListHolder) v.getTag();
			}
			Person person = contactList.get(position);
			String name = person.name; 
			if (name == null || name.equals("")) { 
				name = "(未命名)";
			}
			holder.name.setText(name);
			String number = person.number;
			// Known users show their PersonState content in place of the number, plus the state
			// views.
			PersonState state = PersonManager.getInstance().getPersonStateByNumber(number);
			boolean bFriend = false;
			if (state != null) {
				bFriend = true;
				holder.number.setText(state.getContent());
				holder.regIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.state.setVisibility(View.VISIBLE);
			} else {
				holder.number.setText(number);
				holder.regIcon.setVisibility(View.GONE);
				holder.stateIcon.setVisibility(View.GONE);
				holder.state.setVisibility(View.GONE);
			}
			holder.invite.setVisibility(View.GONE);
			
			if (selectMode) {
				holder.check.setVisibility(View.VISIBLE);
				// The checkbox is set from the shared list every time, because recycled views keep
				// the previous row's checked state.
				if (selectedList.contains(number)) {
					holder.check.setChecked(true);
				} else {
					holder.check.setChecked(false);
				}
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// Photos are loaded only when ContactListActivity.bLoadContactSucceed is true. The
			// photo view is tagged with the person id, and the async callback finds the view by
			// that tag, so a row that has since been rebound to another person is not given the
			// old bitmap.
			if (ContactListActivity.bLoadContactSucceed) {
				String tag = person.id;
				holder.photo.setTag(tag);
				Bitmap bitmap = PhotoManager.getInstance().getContactPhoto(number, tag, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(final Bitmap bitmap, final String id) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    ImageView img = (ImageView)listView.findViewWithTag(id);
                                    if (img != null) {
                                        img.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                    }
                },bFriend, 0);
	            // A null synchronous result shows the default picture until the callback supplies
	            // a bitmap.
	            if (bitmap == null) {
	                holder.photo.setImageResource(R.drawable.contact_default_photo);
	            } else {
	                holder.photo.setImageBitmap(bitmap);
	            }
			} else {
	            holder.photo.setImageResource(R.drawable.contact_default_photo);
			}
			
			// A header is shown on the first row and wherever the label differs from the previous
			// row's. Example: alphas A, A, B give shown, hidden, shown.
			if (showRegiste && state != null) {
				String s = getState(state.getState());
				holder.alpha.setText(s);
				if (position == 0) {
					holder.alpha.setVisibility(View.VISIBLE);
				} else {
					Person c = contactList.get(position - 1);
					String number2 = c.number;
					PersonState ps = PersonManager.getInstance().getPersonStateByNumber(number2);
					if (ps != null) {
						String s2 = getState(ps.getState());
						if (s2.equals(s)) {
							holder.alpha.setVisibility(View.GONE);
						} else {
							holder.alpha.setVisibility(View.VISIBLE);
						}
					}
				}
						
			} else {
				holder.alpha.setText(person.alpha);
				if (position == 0) {
					holder.alpha.setVisibility(View.VISIBLE);
				} else {
					Person c = contactList.get(position - 1);
					String a2 = c.alpha;
					if (a2.equals(person.alpha)) {
						holder.alpha.setVisibility(View.GONE);
					} else {
						holder.alpha.setVisibility(View.VISIBLE);
					}
				}
			}
			// offline and hide hide the icon; states not listed use the online icon.
			if (bFriend) {
				String s = state.getState();
				s = s.toLowerCase();
				if (s.equals("online")) {
					holder.stateIcon.setImageResource(R.drawable.login_inline);
				} else if (s.equals("offline") || s.equals("hide")) {
					holder.stateIcon.setVisibility(View.GONE);
				} else if (s.equals("busy")) {
					holder.stateIcon.setImageResource(R.drawable.login_busy);
				} else if (s.equals("leave")) {
					holder.stateIcon.setImageResource(R.drawable.login_leave);
				} else {
					holder.stateIcon.setImageResource(R.drawable.login_inline);
				}
				holder.state.setText(getShowState(s));
			}
			return v;
		}
		
		private class ListHolder {
			TextView alpha;
			Button invite;
			TextView name;
			TextView state;
			TextView number;
			ImageView photo;
			ImageView regIcon;
			ImageView stateIcon;
			CheckBox check;
		}

		/**
		 * Maps a state to a section label: only offline and hide give the offline label, and every
		 * other value gives the online label.
		 */
		private String getState(String s) {
			String s1 = s.toLowerCase();
			String str;
			if (s1.equals("online")) {
				str = getString(R.string.contact_online);
			} else if (s1.equals("busy")) {
				str = getString(R.string.contact_online);
			} else if (s1.equals("offline") || s1.equals("hide")) {
				str = getString(R.string.contact_offline);
			} else if (s1.equals("leave")) {
				str = getString(R.string.contact_online);
			} else {
				str = getString(R.string.contact_online);
			}
			return str;
		}
		
		/**
		 * Expects a lowercased state. offline and hide give "", known states give their label in
		 * brackets, and any other value is shown raw, e.g. "away" gives "[away]".
		 */
		private String getShowState(String s) {
			return s.equals("online") ? "[" + getString(R.string.online) + "]"
					: s.equals("offline") || s.equals("hide") ? ""
							: s.equals("busy") ? "[" + getString(R.string.busy) + "]"
									: s.equals("leave") ? "[" + getString(R.string.leave) + "]"
											: s.equals("meeting") ? "[" + getString(R.string.meeting) + "]"
													: s.equals("eating") ? "[" + getString(R.string.eating) + "]"
															: s.equals("holiday") ? "[" + getString(R.string.holiday) + "]"
																	: "[" + s + "]";
		}

	}

	@Override
	public void loading() {
		setTextVisibility(true);
	}

	@Override
	public void noLoading() {
		setTextVisibility(false);
	}

	@Override
	public void setListSeletion(String letter) {
		floatText.setText(letter);
		String al;
		int size = listView.getCount();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				al = ((Person) (listView.getItemAtPosition(i))).alpha;
				if (letter.equals(al)) {
					listView.setSelection(i);
					return;
				}
			}
		}
	}
	
    /**
     * 显示浮动的字母提示
     * */
    public void setTextVisibility(boolean flag) {
        // Toggles only floatText, the floating letter shown while the index is touched.
        if (flag) {
            floatText.setVisibility(View.VISIBLE);
        } else {
            floatText.setVisibility(View.GONE);
        }
    }
}
