/*
 * Puts one fixed camera-icon entry in front of the asset images that AssetsImageAdapter supplies,
 * so position 0 is the camera and each later position p maps to asset p - 1. getCount, getItem and
 * getImageName all apply the same one-slot shift. getItemViewType gives the camera slot its own
 * view type.
 */
package com.valrilor.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.s4d.utils.adapters.AssetsImageAdapter;
import com.valrilor.android.R;

public class BackgroundImageAdapter extends AssetsImageAdapter {
	
	private Bitmap cameraImage;
	private FrameLayout layout;
	private Holder holder;
	private Context context;
	
	public BackgroundImageAdapter(Context context, String assetsPath) {
		super(context, assetsPath);
		this.context = context;
		// Decoded once here and reused for every bind of position 0.
		cameraImage = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_menu_camera)).getBitmap();
	}
	
	@Override
	public Object getItem(int position) {
		return position == 0 ? cameraImage : super.getItem(position - 1);
	}
	
	@Override
	public String getImageName(int position) {
		// Null marks the camera slot, which has no asset name.
		return position == 0 ? null : super.getImageName(position - 1);
	}
	
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 1 is the camera slot and 0 is every asset; with getViewTypeCount at 2, the list
		// hands getView a convertView only from the same type.
		return position == 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position > 0) {
			return super.getView(position, convertView, parent);
		}
		
		if (convertView == null) {
			convertView = buildView();
		}
		// The tag set when the view was built is read back as the Holder whose image view gets the
		// camera bitmap on every bind.
		holder = (Holder)convertView.getTag();
		holder.imageView.setImageBitmap(cameraImage);
		return convertView;
	}

}
