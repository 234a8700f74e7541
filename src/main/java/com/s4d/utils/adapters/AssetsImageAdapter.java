/*
 * Feeds a grid with the images found under one assets subdirectory, which is listed once when the
 * adapter is built. Each cell is a padded white frame holding a square image view, and a Holder in
 * the frame's tag keeps that image view and the loader now filling it. Binding a cell cancels its
 * previous loader and starts a new one. A loader takes the bitmap from the static cache shared by
 * every adapter, or decodes it on a new thread, scales it, caches it, and posts it to the view
 * unless it was cancelled first.
 */
package com.s4d.utils.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.s4d.utils.R;
import com.s4d.utils.views.SquareImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssetsImageAdapter extends BaseAdapter {
	private static final String TAG = "AssetsImageAdapter";

	/**
	 * Subdirectory within assets that contains the images
	 */
	private String baseDir;

	private Context context;

	private String[] images;

	private FrameLayout layout;
    private Holder holder;

    /**
     * Basic in-memory image cache
     */
    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * @param baseDir Relative path within assets that contains images
	 */
	public AssetsImageAdapter(Context context, String baseDir) {
		this.context = context;
		this.baseDir = baseDir;
		try{
			images = context.getAssets().list(baseDir);
		}
		catch(IOException e){
			// A listing failure leaves an empty array, so the grid shows no cells instead of
			// hitting a null array.
			images = new String[]{};
			e.printStackTrace();
		}
		Log.d(TAG, "Image files: " + Arrays.toString(images));
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// A path relative to the assets root, e.g. baseDir "icons" and entry "a.png" give
		// "icons/a.png"; the loader opens this path and uses it as the cache key.
		return baseDir + "/" + images[position];
	}

	public String getImageName(int position) {
		return images[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
	
	/**
	 * The new frame and holder are also stored in the fields; getView reads the holder back from
	 * the view's tag, which is what ties a recycled view to its loader.
	 */
	protected View buildView() {
        layout = new FrameLayout(context);
        layout.setPadding(10, 10, 10, 10);
        layout.setBackgroundColor(Color.WHITE);
        ImageView imageView = new SquareImageView(context);
        imageView.setBackgroundResource(R.drawable.listitem_border);
        layout.addView(imageView);

        holder = new Holder();
        holder.imageView = imageView;
        layout.setTag(holder);
		return layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        //See if we need to reuse a view, otherwise instantiate
        if(convertView == null){
        	convertView = buildView();
        }
        holder = (Holder) convertView.getTag();
        // Cancelling the loader left from the cell's previous position stops a slow decode from
        // replacing this position's image; it only blocks the post, so that decode still fills the
        // cache.
        if(holder.loader != null) holder.loader.cancel();
        holder.loader = new AssetImageLoader(holder.imageView);
        holder.loader.load((String) getItem(position));

        return convertView;
	}

    public class Holder{
    	public ImageView imageView;
    	public AssetImageLoader loader;
    }

    /**
     * Load the bitmap in another thread, then post to main thread so ui is updated
     * in correct thread
     *
     */
    private class AssetImageLoader{

    	/**
    	 * Written on the decoding thread and read inside the runnable posted to the view.
    	 */
    	private Bitmap bitmap;
		private ImageView view;
		/**
		 * Volatile because cancel runs on the UI thread while the decoding thread reads the flag
		 * in fillView.
		 */
		private volatile boolean cancelled = false;

		public AssetImageLoader(ImageView view){
			this.view = view;
		}

		public void cancel(){
			cancelled = true;
		}

		public void load(final String assetPath){
			if(bitmapCache.containsKey(assetPath)){
				bitmap = bitmapCache.get(assetPath);
				fillView();
			}
			else{
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							AssetManager assetManager = context.getAssets();
							InputStream istr = assetManager.open(assetPath);
							bitmap = BitmapFactory.decodeStream(istr);
							istr.close();
							// An entry that is no image decodes to null and leaves its cell empty.
							if(bitmap == null) return;
							// Every image becomes exactly 150 by 150 with filtering, whatever its
							// aspect ratio.
							bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
							//Do memory cache
							bitmapCache.put(assetPath, bitmap);
							fillView();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		private void fillView(){
			// The flag is checked only before posting, so a cancel that comes after the post does
			// not keep the bitmap off the view.
			if(!cancelled){
				view.post(new Runnable() {
				    @Override
				    public void run() {
						//Set the image
						view.setImageBitmap(bitmap);
				    }
				});
			}
		}
	}
}
