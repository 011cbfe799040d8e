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

    private class ImageFragment extends Fragment
    {
        private int id;
        private boolean showBtn;

        public ImageFragment(int id, boolean showBtn)
        {
            this.id = id;
            this.showBtn = showBtn;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);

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
                        onBtnClick();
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

    protected void addImage(int id)
    {
        imageList.add(id);
    }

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
