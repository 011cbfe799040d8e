/*
 * Base activity that pages through image resources in a ViewPager, with one fragment per image.
 * Subclasses fill the list through addImage and override onBtnClick. The adapter reads imageList
 * afresh on each call. Only the last page shows a button, and its click goes back to the host
 * activity's onBtnClick. Nothing here notifies the adapter when the list changes.
 */
package com.talromex.mway.mobilepartner.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.talromex.mway.mobilepartner.R;

import java.util.ArrayList;

public class ViewPagerActivity extends FragmentActivity
{
    private ArrayList<Integer> imageList = new ArrayList<Integer>();

    /**
     * Static, with its image and button in its arguments, so that the system can make it again
     * after a rotation or a restore.
     */
    public static class ImageFragment extends Fragment
    {
        public ImageFragment()
        {
        }

        public ImageFragment(int id, boolean showBtn)
        {
            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putBoolean("showBtn", showBtn);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);
            int id = getArguments().getInt("id");
            boolean showBtn = getArguments().getBoolean("showBtn");

            // Inflated without a parent; the pager attaches the returned view itself.
            View view = inflater.inflate(R.layout.view_pager_item, null);
            ImageView image = (ImageView)view.findViewById(R.id.image);
            Button btn = (Button)view.findViewById(R.id.btn);

            image.setImageResource(id);

            if (showBtn)
            {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((ViewPagerActivity) getActivity()).onBtnClick();
                    }
                });
            }
            else
                btn.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    private class MyAdapter extends FragmentPagerAdapter
    {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it has no stored fragment for the position;
         * with 3 images, only position 2 gets the button.
         */
        public Fragment getItem(int position)
        {
            int count = imageList.size();
            boolean showBtn = ((position == (count - 1)) ? true : false);
            return new ImageFragment(imageList.get(position), showBtn);
        }

        @Override
        public int getCount()
        {
            return imageList.size();
        }
    }

    /**
     * Appends a drawable id as the next page.
     */
    protected void addImage(int id)
    {
        imageList.add(id);
    }

    /**
     * Empty hook for the last page's button; subclasses override it.
     */
    protected void onBtnClick()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager);

        ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
        vp.setAdapter(new MyAdapter(getSupportFragmentManager()));
    }
}
