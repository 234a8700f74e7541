/*
 * Supplies a fixed palette of packed color ints to a list or grid, one swatch per entry. Each
 * swatch is a SquareView inside a bordered FrameLayout, padded by an outer FrameLayout. getView
 * builds that nest only when no convertView is recycled and stores the inner view in a Holder tag.
 * On every bind it sets that view's background to the color at the position.
 */
package com.valrilor.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.s4d.utils.views.SquareView;
import com.valrilor.android.R;

public class ColorSwatchAdapter extends BaseAdapter {
	
	private class Holder {
		public View colorView;
	}
	
	/**
	 * These fields are scratch space for getView and hold only the last view built; no other
	 * method reads them.
	 */
	private View colorView;
	private FrameLayout layout;
	private Holder holder;
	private Context context;
	private int[] colors;
	
	public ColorSwatchAdapter(Context context) {
		this.context = context;
		// Array order is display order; some values appear more than once, and each copy still
		// takes its own position and swatch.
		colors = new int[]{
			-1, -4144960, -8355712, -16777216, -16777088, -16776961, -7876885, -16744448, -16711936,
			-256, -10496, -23296, -6927616, -47872, -65536, -8388608, -65361, -3730043, -16181, -8388480, -7722014,
			-11861886, -1146130, -6732, -274767, -8355712, -2302756, -655366, -983041, -983056, -2031617, -984833,
			-657931, -460545, -16, -1286, -1296, -2578, -133658, -3851, -331546, -332841, -6943, -16181, -18751,
			-38476, -60269, -2396013, -4419697, -3730043, -3318692, -1015680, -24454, -360334, -1468806, -2354116,
			-1828, -5171, -6972, -8531, -663885, -2180985, -2968436, -4343957, -2448096, -4684277, -3308225,
			-2987746, -6270419, -5952982, -5103070, -7650029, -7667712, -8388608, -351136, -32944, -40121, -65536,
			-47872, -29696, -23296, -10496, -256, -32, -1331, -329006, -657956, -4139, -6987, -9543, -1120086,
			-989556, -1644806, -2572328, -2252579, -65281, -1146130, -2461482, -4565549, -7114533, -7722014,
			-7077677, -6737204, -7667573, -8388480, -11861886, -12042869, -9807155, -8689426, -6751336, -5374161,
			-8388864, -8586240, -16711936, -16711809, -16713062, -7278960, -13447886, -12799119, -13726889,
			-14513374, -16744448, -16751616, -6632142, -9728477, -8355840, -11179217, -7357297, -10039894,
			-14634326, -16741493, -16744320, -16711681, -8388652, -5247250, -12525360, -12004916, -16724271,
			-10510688, -12156236, -5192482, -5185306, -5383962, -7876885, -7876870, -16728065, -14774017, -10185235,
			-12490271, -16776961, -16777011, -16777077, -16777088, -15132304, -2894893, -4144960, -5658199,
			-8943463, -9404272, -9868951, -13676721
		};
	}
	
	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already has the nested layout and its Holder tag, so only the
		// color is set for it.
		if (convertView == null) {
			layout = new FrameLayout(context);
			layout.setPadding(10, 10, 10, 10);

			FrameLayout colorViewContainer = new FrameLayout(context);
			// The border drawable sits on the middle container, so it frames the colored square
			// rather than the outer padding.
			colorViewContainer.setBackgroundResource(R.drawable.listitem_border);
			
			colorView = new SquareView(context);
			colorView.setMinimumWidth(50);
			
			colorViewContainer.addView(colorView);
			layout.addView(colorViewContainer);

			convertView = layout;
			holder = new Holder();
			holder.colorView = colorView;
			convertView.setTag(holder);
		}
		
		holder = (Holder)convertView.getTag();
		// getItem boxes the int as an Integer and the cast unboxes it for setBackgroundColor; a
		// position outside the array throws ArrayIndexOutOfBoundsException.
		holder.colorView.setBackgroundColor((Integer)getItem(position));

		return convertView;
	}

}
