/*
 * Serves a fixed list of fragments as pager pages, one page per entry, so the page count equals
 * the list size.
 */
package com.bellenor.zhuan.wenzi.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bellenor.zhuan.wenzi.base.BaseFragment;

import java.util.ArrayList;

public class MediaPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> titles;
    private ArrayList<BaseFragment> fragments;

    public MediaPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> data) {
        super(fm);
        fragments = data;
        // A null list becomes an empty one, which gives zero pages instead of a null access in
        // getCount.
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are used only when present and matching the pages one to one; otherwise the base
        // class title is returned.
        if (titles != null && titles.size() == fragments.size()) {
            return titles.get(position);
        } else {
            return super.getPageTitle(position);
        }
    }
}
