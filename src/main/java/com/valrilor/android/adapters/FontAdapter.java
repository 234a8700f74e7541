/*
 * Lists the font files found in one assets folder, plus the system default typeface, as
 * sample-text previews. The constructor scans the folder once and fills two parallel lists,
 * typefaces and their asset paths, at matching indices. Each accessor maps a position p above 0 to
 * index p - 1 and keeps position 0 for the default. getView draws a fixed sample word in the
 * item's typeface at the current textSize, and setTextSize makes every row redraw.
 */
package com.valrilor.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.s4d.utils.views.SquareTextView;
import com.valrilor.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontAdapter extends BaseAdapter {
	
	private class Holder {
		TextView textView;
		FrameLayout layout;
	}

	private static final String TAG = "FontAdapter";

	private List<Typeface> typefaces;
	private List<String> typefacePaths;
	private FrameLayout layout;
	private TextView textView;
	private int textSize = 25;
	private Context context;
	private Holder holder;

	public FontAdapter(Context context, String basePath) {
		this.context = context;

		try {
			String[] fileNames = context.getAssets().list(basePath);
			
			typefaces = new ArrayList<Typeface>(fileNames.length);
			// Both lists grow in the same loop step, so index i of each refers to the same file.
			typefacePaths = new ArrayList<String>(fileNames.length);
			for (int i = 0; i < fileNames.length; i++) {
				// This is a substring test in all-lower or all-upper case only, so a mixed-case
				// suffix such as .Ttf is not matched, while any name containing .ttf anywhere is.
				if (fileNames[i].contains(".ttf") || fileNames[i].contains(".TTF") || fileNames[i].contains(".otf") || fileNames[i].contains(".OTF")) {
					typefacePaths.add(basePath + "/" + fileNames[i]);
					Typeface typeface = Typeface.createFromAsset(context.getAssets(), basePath + "/" + fileNames[i]);
					typefaces.add(typeface);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// Add one to include the original system typeface.
		return typefaces.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 gives the default normal-style typeface; later positions shift down by one
		// into the loaded list.
		return position == 0 ? Typeface.defaultFromStyle(Typeface.NORMAL) :  typefaces.get(position - 1);
	}
	
	public String getTypeface(int position) {
		// Returns the asset path for a position, or null for the system default at position 0.
		return position == 0 ? null : typefacePaths.get(position - 1);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			layout = new FrameLayout(context);
			layout.setPadding(10, 10, 10, 10);

			textView = new SquareTextView(context);
			textView.setText("Valrilor");
			textView.setPadding(15, 15, 15, 15);
			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(Color.WHITE);
			// This drawable replaces the plain white background set on the previous line.
			textView.setBackgroundResource(R.drawable.listitem_border_on_white);
			
			layout.addView(textView);
			
			convertView = layout;
			holder = new Holder();
			holder.layout = layout;
			holder.textView = textView;
			convertView.setTag(holder);
		}
		holder = (Holder)convertView.getTag();
		holder.textView.setTypeface((Typeface)getItem(position));
		// Applied on every bind, not only at creation, so recycled views also pick up a size
		// changed through setTextSize.
		holder.textView.setTextSize(textSize);
		return convertView;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		// Rebinds the visible rows, and getView then applies the new size to each.
		notifyDataSetChanged();
	}
}
