/*
 * Lets the user tick several contacts in a searchable list and returns their phone numbers and
 * contact ids, each joined with ";", as the "numbers" and "ids" extras of a RESULT_OK intent. The
 * "type" extra picks the source list in onCreate. Each edit of the search box starts a background
 * search whose result comes back through the handler, and only the newest search may replace
 * contactList and rebuild the adapter. Each tap toggles a number in selectedList and its contact
 * id at the same index in idList. The letter view gets this activity and drives setListSeletion,
 * loading and noLoading.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.ContactListAdapter;
import com.talromex.mway.mobilepartner.interfaces.LetterInterface;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.Person;

import java.util.ArrayList;

public class ContactSelectActivity extends Activity implements OnClickListener,
		LetterInterface {

	/**
	 * Separator placed between entries of both the "numbers" and "ids" result strings.
	 */
	public static final String NUMBER_SPLIT = ";";
	/**
	 * Values for the "type" intent extra; anything unrecognised behaves like TYPE_ALL.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_NO_REGISTERED = 1;
	public static final int TYPE_NO_IN_GROUP = 2;
	public static final int TYPE_NEW_CHAT = 3;
	private static final int SEARCH_FINISHED = 0;

	/**
	 * Unfiltered source list; contactList either points at this same list or holds the latest
	 * search result.
	 */
	private ArrayList<Person> allContactList;
	private ArrayList<Person> contactList;
	/**
	 * Stamp for searches: raised when a search starts and when the box is cleared, so the handler
	 * can drop any result that arrives after a newer search or a clear.
	 */
	private int searchSeq = 0;
	/**
	 * selectedList and idList are parallel: index i of idList holds the contact id whose number
	 * sits at index i of selectedList.
	 */
	private ArrayList<String> selectedList;//选择号码集合
	private ArrayList<String> idList;//选择的联系人ID集合

	private Button btnOK;
	private ImageButton btnClear;
	private ImageButton btnBack;
	private TextView floatText;

	private LetterView letterView;
	private ListView listView;
	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_select);
		boolean isNewGroup = false;
		// 根据类别获取不同的联系人列表
		int type = getIntent().getIntExtra("type", TYPE_ALL);
		selectedList = new ArrayList<String>();
		idList = new ArrayList<String>();
		// TYPE_NO_IN_GROUP, TYPE_NEW_CHAT and the default all load the full contact list; only
		// TYPE_NEW_CHAT also turns on the manual-input button.
		switch (type) {
		case TYPE_NO_REGISTERED:
			allContactList = PersonManager.getInstance().getNoRegContactList();
			break;
		case TYPE_NO_IN_GROUP:
			allContactList = PersonManager.getInstance().getAllContactList();
			break;
		case TYPE_NEW_CHAT:
			allContactList = PersonManager.getInstance().getAllContactList();
			isNewGroup = true;
			break;
		default:
			allContactList = PersonManager.getInstance().getAllContactList();
			break;
		}
		// The same reference, not a copy, until a search replaces it.
		contactList = allContactList;

		btnBack = (ImageButton) findViewById(R.id.btnBack);
		editText = (EditText) findViewById(R.id.etSearch);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		listView = (ListView) findViewById(R.id.contactSelectListView);
		btnOK = (Button) findViewById(R.id.contactSelectBtnOK);
		floatText = (TextView) findViewById(R.id.floatText);

		letterView = (LetterView) findViewById(R.id.letterView);
		letterView.setActivity(this);

		btnBack.setOnClickListener(this);
		// The manual number button only exists for a new chat; its clicks go to this activity's
		// onClick.
		if (isNewGroup) {
			Button btnInput = (Button) findViewById(R.id.contactSelectBtnInput);
			btnInput.setVisibility(View.VISIBLE);
			btnInput.setOnClickListener(this);
		}

		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		btnOK.setText(com.talromex.mway.mobilepartner.R.string.ok);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each pass adds a leading separator to both buffers, which is cut off afterwards:
				// numbers ["111","222"] give ";111;222" and then "111;222".
				StringBuffer bufNum = new StringBuffer();
				StringBuffer bufId = new StringBuffer();
				int size = selectedList.size();
				for (int i = 0; i < size; i++) {
					bufNum.append(NUMBER_SPLIT);
					bufNum.append(selectedList.get(i));
					bufId.append(NUMBER_SPLIT);
					bufId.append(idList.get(i));
				}
				String numbers = bufNum.toString();
				String ids = bufId.toString();
				// Both buffers gain a separator on every pass, so a non-empty numbers means ids
				// also starts with one; an empty selection returns "" for both.
				if(numbers.length() > 0) {
					numbers = numbers.substring(1);
					ids = ids.substring(1);
				}
				Intent i = new Intent();
				i.putExtra("numbers", numbers);
				i.putExtra("ids", ids);
				setResult(RESULT_OK, i);
				finish();
			}
		});

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					btnClear.setVisibility(View.VISIBLE);
					final String input = s.toString();
					// The seq value is captured now so the result can later be matched against
					// searchSeq.
					final int seq = ++searchSeq;
					new Thread() {
						@Override
						public void run() {
							// Matching runs off the main thread over the full list; the result
							// goes through the handler so the adapter is only touched on the main
							// thread.
							ArrayList<Person> result = PersonManager.getInstance()
									.mathContact(input, allContactList);
							handler.obtainMessage(SEARCH_FINISHED, seq, 0, result).sendToTarget();
						}
					}.start();
				} else {
					btnClear.setVisibility(View.GONE);
					// Raising the stamp makes any search still running stale, so its late result
					// cannot overwrite the restored full list.
					searchSeq++;
					contactList = allContactList;
					ContactListAdapter adapter = new ContactListAdapter(
							ContactSelectActivity.this, contactList, listView,
							true, selectedList, false);
					listView.setAdapter(adapter);
				}
			}
		});

		setListAdapter();
		listView.setOnItemClickListener(itemListener);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Photo loading stops during a fling and resumes on touch or idle; on idle the
				// adapter is also notified so rows are rebound.
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					PhotoManager.getInstance().loadStart();
					refreshList();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					closeKB();
					PhotoManager.getInstance().loadStart();
					break;
				case SCROLL_STATE_FLING:
					PhotoManager.getInstance().loadStop();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Sets the initial label, showing a count of 0.
		updateButton();
	}

	private void refreshList() {
		// The cast relies on every adapter set on this list being a ContactListAdapter, as
		// setListAdapter and the clear branch both ensure.
		ContactListAdapter adapter = (ContactListAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	private void setListAdapter() {
		ContactListAdapter adapter = new ContactListAdapter(this, contactList, listView, true, selectedList, false);
		listView.setAdapter(adapter);
	}

	private void updateButton() {
		// The label is the "ok" string followed by the count in brackets, for example "(2)" after
		// two taps on different numbers.
		btnOK.setText(getString(R.string.ok) + "("  + selectedList.size() + ")");
	}

	OnItemClickListener itemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes contactList, which matches the adapter because both are replaced
			// together.
			String contactId = contactList.get(position).getId();
			String number = PersonManager.getInstance().getNormalPhoneByContactId(
					contactId);
			// A number that two contacts share is ticked once; its id leaves with it.
			int selected = selectedList.indexOf(number);
			if (selected >= 0) {
				selectedList.remove(selected);
				idList.remove(selected);
			} else {
				selectedList.add(number);
				idList.add(contactId);
			}
			updateButton();
			// Rebinds the rows against the changed selectedList that was passed to the adapter.
			refreshList();
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_FINISHED:
				// Drops results from an older search or one overtaken by a clear.
				if (msg.arg1 != searchSeq) {
					break;
				}
				contactList = (ArrayList<Person>) msg.obj;
				setListAdapter();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Hides the keyboard only if the input method reports it is active; called when the user
	 * starts dragging the list.
	 */
	public void closeKB() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = inputManager.isActive();
		if (isOpen) {
			inputManager.hideSoftInputFromWindow(
					editText.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.contactSelectBtnInput:
			showInputDlg();
			break;
		default:
			break;
		}
	}
	
	public void showInputDlg() {
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.add_group_dlg, null);
		// This local EditText shadows the search box field and reads the dialog's own input.
		final EditText editText = (EditText) textEntryView
				.findViewById(R.id.InputET);
		TextView inputTV = (TextView) textEntryView.findViewById(R.id.inputTV);
		inputTV.setText(com.talromex.mway.mobilepartner.R.string.number);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		new AlertDialog.Builder(this)
				.setTitle(com.talromex.mway.mobilepartner.R.string.input_number)
				.setView(textEntryView)
				.setPositiveButton(com.talromex.mway.mobilepartner.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String number = editText.getText().toString();
								// Blank or whitespace-only input shows a toast and reopens the
								// dialog, because the positive button has already closed it.
								if (number.trim().equals("")) {
									// 不能为空
									Toast.makeText(
											ContactSelectActivity.this,
											com.talromex.mway.mobilepartner.R.string.number_cant_null,
											Toast.LENGTH_LONG).show();
									showInputDlg();
								} else {
									// 返回
									returnInputNumber(number.trim());
								}
							}
						})
				.setNegativeButton(com.talromex.mway.mobilepartner.R.string.cancel,
						null).show();
	}

	/**
	 * Only "numbers" is set here; a caller reading "ids" after a typed number gets no extra.
	 */
	private void returnInputNumber(String number) {
		Intent i = new Intent();
		i.putExtra("numbers", number);
		setResult(RESULT_OK, i);
		finish();
	}

	public void loading() {
		setTextVisibility(true);
	}

	public void noLoading() {
		setTextVisibility(false);
	}

	/**
	 * Scans the list in order, jumps to the first row whose getAlpha equals s, and leaves the
	 * position unchanged when none matches. The floating text is updated either way.
	 */
	public void setListSeletion(String s) {
		floatText.setText(s);
		int c = listView.getCount();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				String al = ((Person) listView.getItemAtPosition(i)).getAlpha();
				if (s.equals(al)) {
					listView.setSelection(i);
					return;
				}
			}
		}
	}

	/**
	 * Shows or hides the floating letter that setListSeletion fills in.
	 */
	public void setTextVisibility(boolean visibile) {
		if (visibile) {
			floatText.setVisibility(View.VISIBLE);
		} else {
			floatText.setVisibility(View.GONE);
		}
	}
}
