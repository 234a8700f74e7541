/*
 * Shows one thumbnail per file in the app's private "projects" directory; each thumbnail comes
 * from a "thumbnails" subdirectory under the same file name. notifyDataSetChanged rescans the
 * directory, and the constructor calls it so the name array exists before the first getCount. Each
 * bind cancels the ThumbnailLoader held in the view's Holder and starts a new one. The loader
 * serves from a static cache shared by all instances, or decodes the file on a background thread
 * and posts the bitmap back to the view.
 */
package com.valrilor.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.s4d.utils.views.SquareImageView;
import com.valrilor.android.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TemplateAdapter extends BaseAdapter {

	private class Holder {
		public ImageView imageView;
		public ThumbnailLoader loader;
	}

	/**
	 * Loads one thumbnail into one image view; cancel only stops the result being posted and does
	 * not stop a decode already running.
	 */
	private class ThumbnailLoader {
		private ImageView view;
		/**
		 * Volatile because cancel runs on the UI thread while the decode thread reads the flag in
		 * fillView.
		 */
		private volatile boolean cancelled = false;
		private Bitmap bitmap;

		public ThumbnailLoader(ImageView view) {
			this.view = view;
		}

		public void cancel() {
			cancelled = true;
		}

		public void load(final String thumbnailPath) {
			// A cache hit still goes through fillView and view.post, so the bitmap is set on the
			// UI thread after getView returns.
			if (bitmapCache.containsKey(thumbnailPath)) {
				bitmap = bitmapCache.get(thumbnailPath);
				fillView();
			} else {
				// Decoding runs off the UI thread so file reads do not block the list; the result
				// reaches the view only through fillView.
				new Thread(new Runnable() {
					public void run() {
						try {
							InputStream istr;
							istr = new FileInputStream(new File(thumbnailPath));
							bitmap = BitmapFactory.decodeStream(istr);
							istr.close();
							// A thumbnail still being written decodes to null and is not cached,
							// so a later bind reads it again.
							if (bitmap != null) bitmapCache.put(thumbnailPath, bitmap);
							fillView();
						} catch (IOException e) {
							// A missing thumbnail throws FileNotFoundException, an IOException, so
							// fillView is skipped and the view keeps whatever image it already
							// showed.
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		private void fillView() {
			// cancel sets this flag when getView rebinds the view, so a load that finishes
			// afterwards skips the post.
			if (!cancelled) {
				// view.post runs setImageBitmap on the UI thread, since views cannot be changed
				// from the decode thread.
				view.post(new Runnable() {
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	/**
	 * Static, so cached thumbnails outlive any one adapter; keyed by full thumbnail path and
	 * synchronized because decode threads write while the UI thread reads.
	 */
	private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final String TAG = "TemplateAdapter";
	private String[] templateNames;
	private String baseDir;
	private FrameLayout layout;
	private Context context;
	private Holder holder;

	public TemplateAdapter(Context context) {
		this.context = context;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		File templateDir = context.getDir("projects", Context.MODE_PRIVATE);
		this.baseDir = templateDir.getAbsolutePath();
		// Only the project files are listed, so the "thumbnails" subdirectory takes no slot.
		File[] allFiles = templateDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		// Only bare names are stored; getItem and getThumbnailPath rebuild full paths from
		// baseDir.
		templateNames = new String[allFiles.length];
		for (int i = 0; i < allFiles.length; i++) {
			templateNames[i] = allFiles[i].getName();
		}
		
		Log.d(TAG, "Template files: " + Arrays.toString(templateNames));
		Log.d(TAG, "Thumbnail files: " + Arrays.toString(new File(baseDir + File.separator + "thumbnails").list()));
		
		// Called after the name array is replaced so the list redraws against the new count.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return templateNames.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the full project file path as a String, not a File.
		return baseDir + File.separator + templateNames[position];
	}

	public String getThumbnailPath(int position) {
		// For a project file named a, this gives baseDir/thumbnails/a, the same name with no
		// extension added.
		return baseDir + File.separator + "thumbnails" + File.separator + templateNames[position];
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

			ImageView imageView = new SquareImageView(context);
			imageView.setBackgroundResource(R.drawable.listitem_border);
			layout.addView(imageView);

			convertView = layout;
			holder = new Holder();
			holder.imageView = imageView;
			convertView.setTag(holder);
		}
		holder = (Holder)convertView.getTag();

		// A recycled view may still have a load running for the position it showed before, so that
		// loader is cancelled before the new one is attached.
		if (holder.loader != null) {
			holder.loader.cancel();
		}
		holder.loader = new ThumbnailLoader(holder.imageView);
		holder.loader.load(getThumbnailPath(position));
		return convertView;
	}

}
