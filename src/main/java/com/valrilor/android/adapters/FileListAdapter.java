/*
 * Shows an array of files as one-line rows labelled with each file's name. setFiles swaps the
 * whole array and asks attached views to redraw. Positions double as item ids.
 */
package com.valrilor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Lists files by name; each item is the File itself.
 */
public class FileListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts as an empty array, so getCount is 0 until setFiles is called.
	 */
	private File[] files = new File[0];

	public FileListAdapter(Context context) {
		this.context = context;
	}

	public void setFiles(File[] files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.length;
	}

	@Override
	public Object getItem(int position) {
		return files[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; a new one is inflated from the platform's one-line layout,
		// whose root is a TextView, which the cast below relies on.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(files[position].getName());
		return convertView;
	}
}
