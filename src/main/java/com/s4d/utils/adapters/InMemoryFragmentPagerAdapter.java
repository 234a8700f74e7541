/*
 * Serves a fixed list of ready-made fragments to a view pager: the list order is the page order,
 * and each PageConfiguration supplies its page's fragment and title. The icon is stored but
 * nothing here reads it.
 */
package com.s4d.utils.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class InMemoryFragmentPagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = "InMemoryFragmentPagerAdapter";
	
	public static class PageConfiguration{
		public PageConfiguration(String title, Fragment frag,Drawable icon) {
			this.pageTitle = title;
			this.fragment = frag;
			this.icon = icon;
		}
		public String pageTitle;
		public Fragment fragment;
		public Drawable icon;
	}
	
	private List<PageConfiguration> pages;
	
	public InMemoryFragmentPagerAdapter(FragmentManager fm, List<PageConfiguration> pages){
		super(fm);
		// The list is kept by reference, so later changes to it show up in getCount and getItem.
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position).fragment;
	}

	@Override
	public String getPageTitle(int position){
		return pages.get(position).pageTitle;
	}
	
	@Override
	public int getCount() {
		return pages.size();
	}

}
