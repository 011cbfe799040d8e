/*
 * Lets the user pick one contact from a searchable list and returns its id as the "id" extra of a
 * RESULT_OK intent, finishing on the first tap. It reuses the multi-select layout with the OK
 * button hidden. Searches run on a background thread and come back through the handler, and
 * searchSeq lets only the newest result replace contactList. Unlike the multi-select screen,
 * search calls mathContact with the text alone, and clearing reloads the full list from
 * PersonManager.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.ContactListAdapter;
import com.talromex.mway.mobilepartner.interfaces.LetterInterface;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.Person;

import java.util.ArrayList;

public class ContactSingleSelectActivity extends Activity implements
		LetterInterface {
	private static final int SEARCH_FINISHED = 0;

	private ArrayList<Person> contactList;
	/**
	 * Raised on each search start and each clear; a result carrying an older value is ignored by
	 * the handler.
	 */
	private int searchSeq = 0;

	private ImageButton btnClear;
	private TextView floatText;
	private ImageButton btnBack;

	private LetterView letterView;
	private EditText editText;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_select);
		contactList = PersonManager.getInstance().getAllContactList();
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		editText = (EditText) findViewById(R.id.etSearch);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		listView = (ListView) findViewById(R.id.contactSelectListView);
		floatText = (TextView) findViewById(R.id.floatText);
		letterView = (LetterView) findViewById(R.id.letterView);
		letterView.setActivity(this);
		Button ok = (Button) findViewById(R.id.contactSelectBtnOK);
		// With a single choice, a tap returns the result directly, so no confirm button is needed.
		ok.setVisibility(View.GONE);
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
					// The stamp is captured before the thread starts so a later keystroke or clear
					// makes this search stale.
					final int seq = ++searchSeq;
					new Thread() {
						@Override
						public void run() {
							// Matching runs off the main thread, and the list reaches the main
							// thread only through the handler.
							ArrayList<Person> result = PersonManager.getInstance()
									.mathContact(input);
							handler.obtainMessage(SEARCH_FINISHED, seq, 0, result).sendToTarget();
						}
					}.start();
				} else {
					btnClear.setVisibility(View.GONE);
					// Raising the stamp before reloading stops a pending search from replacing the
					// full list afterwards.
					searchSeq++;
					contactList = PersonManager.getInstance()
							.getAllContactList();
					setListAdapter();
				}
			}
		});

		setListAdapter();
		listView.setOnItemClickListener(itemListener);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling pauses photo loading; touch or idle resumes it, touch also hides the
				// keyboard, and idle notifies the adapter.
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
	}

	private void refreshList() {
		// The cast holds because setListAdapter is the only place an adapter is set on this list.
		ContactListAdapter adapter = (ContactListAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private void setListAdapter() {
		// Built with false and a null selection list, unlike the multi-select screen, which passes
		// true and its selectedList.
		ContactListAdapter adapter = new ContactListAdapter(this, contactList,
				listView, false, null, false);
		listView.setAdapter(adapter);
	}

	OnItemClickListener itemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent i = new Intent();
			// position indexes contactList, which is swapped together with the adapter, so the
			// tapped row and the returned id match.
			i.putExtra("id", contactList.get(position).getId());
			setResult(RESULT_OK, i);
			finish();

		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_FINISHED:
				// A mismatch means a newer search or a clear happened after this search began.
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

	public void closeKB() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = inputManager.isActive();
		if (isOpen) {
			inputManager.hideSoftInputFromWindow(
					editText.getWindowToken(), 0);
		}
	}

	public void loading() {
		setTextVisibility(true);
	}

	public void noLoading() {
		setTextVisibility(false);
	}

	/**
	 * Jumps to the first row whose getAlpha equals s; with no match the position stays put but the
	 * floating letter still updates.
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
	 * The floating letter is visible only between loading and noLoading.
	 */
	public void setTextVisibility(boolean visibile) {
		if (visibile) {
			floatText.setVisibility(View.VISIBLE);
		} else {
			floatText.setVisibility(View.GONE);
		}
	}
}
