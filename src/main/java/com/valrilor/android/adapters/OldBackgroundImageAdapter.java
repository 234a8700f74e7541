/*
 * Fills a grid with sixteen copies of the camera icon drawable, each in a padded square frame
 * holding a bordered image view. getView builds that frame only when no convertView is recycled
 * and keeps the image view in a Holder tag. On every bind it sets the drawable for the position.
 */
package com.valrilor.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.s4d.utils.views.SquareFrameLayout;
import com.valrilor.android.R;

import java.util.ArrayList;
import java.util.List;

public class OldBackgroundImageAdapter extends BaseAdapter {
	
	private class Holder {
		public ImageView imageView;
	}

	private static final String TAG = "OldBackgroundImageAdapter";

	private List<Drawable> images;
	private Context context;

	public OldBackgroundImageAdapter(Context context) {
		super();
		this.context = context;

		images = new ArrayList<Drawable>();

		// The count is fixed: sixteen slots, each given its own getDrawable call, so getCount
		// returns 16.
		for (int i = 0; i < 16; i++) {
			images.add(context.getResources().getDrawable(R.drawable.ic_menu_camera));
		}
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All items share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// we need to create a new view.
			SquareFrameLayout layout = new SquareFrameLayout(context);

			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.listitem_border);
			// Padding goes on the square frame, so the bordered image view sits inset from the
			// frame's edges.
			layout.setPadding(10, 10, 10, 10);
			layout.addView(imageView);
			
			convertView = layout;
			Holder holder = new Holder();
			holder.imageView = imageView;
			convertView.setTag(holder);
		}
		// Logs once per bind.
		Log.d(TAG, "Filling image for position: " + position);
		// The tag is the Holder stored when this view was created, so a recycled view reuses its
		// image view.
		Holder holder = (Holder)convertView.getTag();
		holder.imageView.setImageDrawable((Drawable)getItem(position));
		return convertView;
	}

}
