/*
 * Fills a list with contacts matched against a key, inflating a new row for each getView call and
 * showing each contact's name and number. The name is tried first through ContactMatchingUtil's
 * matched index list. Only when that list is empty, and the name and number are both present, is
 * the key highlighted in the number instead. Highlighting wraps text in a font tag and renders it
 * with Html.fromHtml.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.ContactBean;
import com.talromex.mway.mobilepartner.utils.ContactMatchingUtil;

import java.util.List;
import java.util.regex.Pattern;

public class ResultContactAdapter extends BaseAdapter {

	List<ContactBean> list;

	private Context context;

	ListView listView;

	String key;

	Handler handler = new Handler();

	public ResultContactAdapter(Context c, ListView lv, List<ContactBean> mList,
			String key) {
		this.context = c;
		this.listView = lv;
		this.list = mList;
		this.key = key;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactBean bean = list.get(position);

		LayoutInflater inflater = LayoutInflater.from(context);
		// convertView is ignored, so each call inflates a new row.
		View view = inflater.inflate(R.layout.resultcontact_item, null);

		TextView name_tv = (TextView) view.findViewById(R.id.contantname_item);
		TextView phone_tv = (TextView) view
				.findViewById(R.id.contantphone_item);
		String name = bean.getName();
		String number = bean.getTelephone();
		List<Integer> list_Matched = ContactMatchingUtil.getIndexListIfMatched(
				key, name);
		int i = list_Matched.size();
		if (i != 0) {
			String copyOfName = new String(name);
			int index_First = list_Matched.get(0).intValue();
			int index_Last = list_Matched.get(list_Matched.size() - 1)
					.intValue();
			// Takes everything from the first to the last matched index inclusive, gaps included;
			// indices [1, 3] on "Maria" give "ari".
			String keyword = copyOfName.substring(index_First, index_Last + 1);
			Log.e("marvo", "name=" + name + "keyword=" + keyword);
			try {

				String keywordHtml = "<font color='#399fd9'><b>" + keyword + "</b></font>";

				name = name.replaceFirst(keyword, keywordHtml);

				name_tv.setText(Html.fromHtml(name));
			} catch (Exception e) {
				e.printStackTrace();

				// Shows the unmodified name when the replacement threw.
				name_tv.setText(Html.fromHtml(name));
			}
			phone_tv.setText(number);

		} else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {

			// This overwrites the key field, so later rows are matched against the key with '+'
			// already removed.
			key = ignorPlusMark(key);

			String keyHtml = "<font color='#399fd9'><b>" + key + "</b></font>";

			// Pattern.quote makes the key match literally; key "+86" becomes "86", and only its
			// first occurrence in the number is wrapped.
			number = number.replaceFirst(Pattern.quote(key), keyHtml);
			name_tv.setText(name);
			phone_tv.setText(Html.fromHtml(number));
		}
		return view;
	}

	// Removes every '+' from the given string
	private String ignorPlusMark(String string) {

		while (true) {

			int index = string.indexOf("+");
			if (index == -1) {

				return string;
			}
			if (index == string.length()) {

				string = string.substring(0, index);

			} else {
				// Cuts out the '+' at index, so "+1+2" becomes "1+2", and then "12" on the next
				// pass.
				string = string.substring(0, index) + string.substring(index + 1);

			}

		}

	}

}
