package com.s4d.utils.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.s4d.utils.Observer;
import com.s4d.utils.files.DirectoryMonitor;
import com.s4d.utils.files.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter over the image files in a local directory; it re-lists the directory whenever the shared
 * DirectoryMonitor reports a create, delete or move.
 */
public class LocalImageAdapter extends BaseAdapter implements Observer {

	private Context context;
	private File[] images;
	private DirectoryMonitor dirMonitor;
	private File dir;

	public LocalImageAdapter(Context context, File dir) {
		this.context = context;
		this.dir = dir;
		dirMonitor = DirectoryMonitor.getMonitor(dir);
		dirMonitor.addObserver(this);
		// Initial listing, so the adapter has data before any file event arrives.
		update();
	}

	@Override
	public void update() { // Update the images based on filter
		final File[] listed = dir.listFiles(new ImageFileFilter());
		// The first listing is taken at once; file events arrive on the monitor's thread, so the
		// new list replaces the old one, and views hear of it, on the main thread.
		if (images == null) images = listed;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				images = listed;
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Stops watching the directory; the screen that shows this adapter calls it when destroyed.
	 */
	public void destroy() {
		dirMonitor.removeObserver(this);
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return images[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// See if we need to reuse a view, otherwise instantiate
		if (convertView == null) {
			convertView = new ImageView(context);
		}

		// Decoding and caching are left to Universal Image Loader, keyed by the file:/// address.
		ImageLoader.getInstance().displayImage(
				Scheme.FILE.wrap(((File) getItem(position)).getAbsolutePath()),
				(ImageView) convertView);

		return convertView;
	}

	private class ImageFileFilter implements FileFilter {

		private List<String> imageExts = Arrays.asList("jpg", "jpeg", "gif",
				"png");

		@Override
		public boolean accept(File pathname) {
			String ext = FileHelper.getExtension(pathname);
			// The match ignores case, so "IMG.JPG" counts; names without an extension are
			// rejected.
			return ext != null && imageExts.indexOf(ext.toLowerCase()) >= 0;
		}

	}
}
