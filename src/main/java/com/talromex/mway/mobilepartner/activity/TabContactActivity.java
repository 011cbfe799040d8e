/*
 * Hosts three contact tabs, each showing ContactListActivity: one with groupId "registed", one
 * with "all", and one started with no group extra. Each tab's indicator is inflated from
 * tab_contact_item, and its label comes from the contact_groups string array. updateTabIcon swaps
 * each indicator between its normal and highlighted background. The middle tab is selected at
 * start, and the tab-change listener applies the highlight again on every switch.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;

public class TabContactActivity extends TabActivity {
    /**
     * Backgrounds by tab position (left, middle, right). tab_icon_p holds the highlighted versions
     * at the same indices, and both need TAB_COUNT entries because updateTabIcon indexes them.
     */
    private static final int[] tab_icon = new int[] {
            R.drawable.left_normal, R.drawable.middle_normal, R.drawable.right_normal
    };

    private static final int[] tab_icon_p = new int[] {
            R.drawable.left_light, R.drawable.middle_light, R.drawable.right_light
    };

    private static final int TAB_COUNT = 3;

    private static final int DEFAULT_TAB = 1;

    private TabHost tabHost;

    private TabWidget tabWidget;

    private String[] groups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_contact);
        // Tab labels; updateTabIcon reads groups[0] to groups[2], so the array needs at least
        // TAB_COUNT entries.
        groups = getResources().getStringArray(R.array.contact_groups);

        tabHost = getTabHost();
        tabWidget = tabHost.getTabWidget();

        LinearLayout[] view = new LinearLayout[TAB_COUNT];
        for (int i = 0; i < view.length; i++) {
            view[i] = new LinearLayout(TabContactActivity.this);
            LayoutInflater.from(TabContactActivity.this).inflate(R.layout.tab_contact_item, view[i],
                    true);
        }

        Intent it = new Intent(getParent(), ContactListActivity.class);
        it.putExtra("groupId", "registed");
        tabHost.addTab(tabHost.newTabSpec("tab" + 0).setIndicator(view[0]).setContent(it));

        Intent it1 = new Intent(getParent(), ContactListActivity.class);
        it1.putExtra("groupId", "all");
        tabHost.addTab(tabHost.newTabSpec("tab" + 1).setIndicator(view[1]).setContent(it1));
        tabHost.addTab(tabHost.newTabSpec("tab" + 2).setIndicator(view[2])
                .setContent(new Intent(getParent(), ContactListActivity.class)));

        // Index 1 is the "all" tab. updateTabIcon is called directly because the change listener
        // is registered only afterwards.
        tabHost.setCurrentTab(1);
        updateTabIcon(1);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                int index = tabHost.getCurrentTab();
                updateTabIcon(index);

            }
        });
    }

    /**
     * Resets every tab's label and background and highlights only index. For example, index 2
     * gives tab 2 right_light and tabs 0 and 1 their normal drawables.
     */
    private void updateTabIcon(int index) {
        for (int i = 0; i < TAB_COUNT; i++) {

            TextView v = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tabContactItemText);
            v.setText(groups[i]);
            if (index == i) {
                v.setBackgroundResource(tab_icon_p[i]);
            } else {
                v.setBackgroundResource(tab_icon[i]);
            }

        }
    }

}
