/*
 * Lets the user pick a sticker image from the app's "stickers" assets, either in a horizontal list
 * or in a grid dialog, and adds the chosen image to the application-wide valrilor. afterViews
 * fetches the shared valrilor and builds one AssetsImageAdapter that both the list and the dialog
 * use, so a position names the same asset in either. Both click paths end in processSelection.
 * afterViews must run before any selection or grid click, since both read the adapter and valrilor
 * it sets.
 */
package com.valrilor.android.fragments;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.s4d.utils.adapters.AssetsImageAdapter;
import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.dialogs.GridSelectionDialog;
import com.valrilor.android.valrilor.Valrilor;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.InputStream;

@EFragment(R.layout.fragment_background_selection)
public class StickerSelectionFragment extends Fragment{
	private static String TAG = "StickerSelectionFragment";

	private Valrilor valrilor;

	/**
	 * One dialog instance is kept for the fragment's lifetime and set up again on each grid click.
	 */
	private GridSelectionDialog gridDialog = new GridSelectionDialog();

	private AssetsImageAdapter adapter;

	@ViewById(R.id.hlist)
	HListView stickerList;

	/**
	 * Decodes the chosen sticker from the assets "stickers" folder and adds it to the shared
	 * valrilor as an image display, passing the asset path along with the bitmap.
	 */
	private void processSelection(int position) {
		Log.d(TAG, "Sticker selected: "+ position);

		try {
			AssetManager assetManager = getActivity().getAssets();

			// The adapter returns only the file name, so this prefix must match the folder given
			// to the adapter in afterViews; a name "a.png" opens the asset "stickers/a.png".
			String path = "stickers/"+ adapter.getImageName(position);

			InputStream open = assetManager.open(path);
			Bitmap bmp = BitmapFactory.decodeStream(open);
			open.close();

			valrilor.createImageDisplay(path, bmp);

		} catch (IOException e) {
			// A missing or unreadable asset is only logged, and nothing is added to the valrilor.
			Log.d(TAG, "Could not load background to send to valrilor");
			e.printStackTrace();
		}
	}

	@AfterViews
	void afterViews() {
		valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();

		adapter = new AssetsImageAdapter(getActivity(), "stickers");
		stickerList.setAdapter(adapter);
		// This listener type comes from the HListView library, while the grid dialog takes the
		// framework's AdapterView listener; both pass on only the position.
		stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				processSelection(position);
			}
		});
	}

	@Click(R.id.text_style_grid_button)
	void onGridClick() {
		// The adapter and listener are set on every click before show, so the grid lists the same
		// assets as the horizontal list.
		gridDialog.setAdapter(adapter);
		gridDialog.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				processSelection(position);
			}
		});
		gridDialog.show(getChildFragmentManager(), "grid");
	}
}
