/*
 * A horizontal tab bar that inflates one navigate_item child per NavigateItem and spreads them
 * evenly across its width. setItems, addItem and setSelected all clear the children and rebuild
 * them through initNavigate, and only that rebuild changes which child shows the highlighted icon,
 * background and text colour. Clicking a child records its index and forwards it to the
 * OnItemClick listener without redrawing, so a caller that wants the highlight to move calls
 * setSelected. initNavigateData fills a bar with five fixed entries.
 */
package com.talromex.mway.mobilepartner.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;

import java.util.ArrayList;
import java.util.List;

public class Navigate extends ViewGroup {

    /**
     * Position that initView highlights on the next rebuild; a click also updates it.
     */
    private int mSelectedItemIndex = 0;
    private List<NavigateItem> mItems;
    private LinearLayout mSelectLayout = null;
    /**
     * Background drawn behind the highlighted child only.
     */
    private int Foce_Item_ResId = R.drawable.nav_back_light;

    private OnItemClick mOnItemClicked;
    /**
     * Id and icon view of the highlighted item, set during the rebuild in initView.
     */
    int mSelectedId = 0;
    ImageView mSelectedIcon = null;

    public interface OnItemClick {
        void onItemClick(int position, View v);
    }

    /**
     * Left and right inset in pixels; onLayout subtracts it twice from the width before dividing.
     */
    private int mMagin = 8;

    public Navigate(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mItems is still null here, so nothing is added; children appear only after setItems or
        // addItem.
        initNavigate();
    }

    private void initNavigate() {
        if (mItems != null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            LinearLayout navigate = null;
            for (int i = 0; i < mItems.size(); i++) {
                NavigateItem item = mItems.get(i);
                navigate = (LinearLayout) mInflater.inflate(R.layout.navigate_item, null);
                initView(navigate, i, item);
                // The child's id equals its index, as does the tag set in initView.
                navigate.setId(i);
                addView(navigate);
            }
        }
    }

    private void initView(LinearLayout navigate, int i, NavigateItem item) {

        ImageView icon = (ImageView) navigate.findViewById(R.id.item_image);
        TextView text = (TextView) navigate.findViewById(R.id.item_text);
        text.setText(item.mText);

        if (mSelectedItemIndex == i) {
            mSelectLayout = navigate;
            icon.setImageResource(item.mLightIcon);
            mSelectedId = item.mID;
            mSelectedIcon = icon;
            navigate.setBackgroundResource(Foce_Item_ResId);
            text.setTextColor(getResources().getColor(R.color.item));
        } else {
            icon.setImageResource(item.mIcon);
        }

        navigate.setTag(i);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the index set in initView, so parsing it gives the clicked
                // position.
                mSelectedItemIndex = Integer.parseInt(v.getTag().toString());
                if (mOnItemClicked != null) {
                    mOnItemClicked.onItemClick(mSelectedItemIndex, v);
                }

            }
        });

    }

    public void setOnItemClick(OnItemClick event) {
        mOnItemClicked = event;
    }

    public void setItems(List<NavigateItem> items) {
        mItems = items;
        removeAllViewsInLayout();
        initNavigate();
        requestLayout();
    }

    public void addItem(NavigateItem item) {
        if (mItems == null) {
            mItems = new ArrayList<NavigateItem>();
        }
        mItems.add(item);
        removeAllViewsInLayout();
        initNavigate();
        requestLayout();
    }

    public void setSelected(int i) {
        mSelectedItemIndex = i;
        removeAllViewsInLayout();
        initNavigate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // nothing to lay out; avoids dividing by zero
        if (childCount == 0) {
            return;
        }
        // Each child gets an equal integer share of the inner width: with width 480 and five
        // children, (480 - 16) / 5 gives 92, so children start at x = 8, 100, 192 and so on. The
        // division is integer before rint, so rint changes nothing.
        int avgWidth = (int) Math.rint((r - l - this.mMagin * 2) / childCount);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.measure(avgWidth, b - t);
            int x = (avgWidth * i) + this.mMagin;
            // Children start 9 pixels below the top and reach the bottom edge.
            child.layout(x, 9, x + avgWidth, b - t);
        }
    }

    /**
     * Ids 0 to 4 match each entry's position in the list.
     */
    public static void initNavigateData(Navigate navigate, Context context) {
        List<NavigateItem> items = new ArrayList<NavigateItem>();
        items.add(new NavigateItem(0, R.string.call_records, R.drawable.callrecords_normal,
                R.drawable.callrecords_light));
        items.add(new NavigateItem(1, R.string.dial, R.drawable.dial_normal, R.drawable.dial_light));
        items.add(new NavigateItem(2, R.string.contact, R.drawable.contact_normal,
                R.drawable.contact_light));
        items.add(new NavigateItem(3, R.string.short_message, R.drawable.shortmessage_normal,
                R.drawable.shortmessage_light));
        items.add(new NavigateItem(4, R.string.settings, R.drawable.setting_normal,
                R.drawable.setting_light));
        navigate.setItems(items);

    }
}
