/*
 * Lets the user choose a background from a horizontal list of icons loaded from
 * "backgrounds/icons", or from a grid dialog that shows the same adapter. Taps from either view go
 * to processSelection: position 0 opens the system image picker, and any other position sets a
 * path under "backgrounds/" on the shared Valrilor. A picked photo comes back through
 * onActivityResult, which uses getImagePath to turn its content URI into a file path before
 * setting it as the background. The valrilor, adapter and gridDialog fields are assigned in
 * afterViews, so both click paths depend on that having run first.
 */
package com.valrilor.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.adapters.BackgroundImageAdapter;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.dialogs.GridSelectionDialog;
import com.valrilor.android.valrilor.Valrilor;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

@EFragment(R.layout.fragment_background_selection)
public class BackgroundSelectionFragment extends Fragment {

    private static final String TAG = "BackgroundSelectionFragment";

    @ViewById(R.id.hlist)
    HListView backgroundList;
    private BackgroundImageAdapter adapter;

    private Valrilor valrilor;

    private GridSelectionDialog gridDialog;

    @AfterViews
    void afterViews() {
        // The cast assumes the application object is a ValriLor; the instance it returns is the
        // one every background change in this fragment goes to.
        valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
        adapter = new BackgroundImageAdapter(getActivity(), "backgrounds/icons");
        backgroundList.setAdapter(adapter);
        backgroundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processSelection(position);
            }
        });
        // The dialog is created once per view setup and reused by every grid click.
        gridDialog = new GridSelectionDialog();
    }

    private void processSelection(int position) {
        // Position 0 is the photo-picker entry, so the adapter's first image is never used as a
        // background name.
        if (position == 0) {
            Intent photoPickIntent = new Intent(Intent.ACTION_PICK);
            photoPickIntent.setType("image/*");
            // The same request code is matched in onActivityResult to recognise this pick.
            startActivityForResult(photoPickIntent, PHOTO_SELECT_CODE);
        } else {
            // For example, if getImageName(3) returns "stone.png", the background becomes
            // "backgrounds/stone.png".
            valrilor.setBackground("backgrounds/" + adapter.getImageName(position));
        }
    }

    /**
     * Turns a picked image's content URI into a file path by reading the MediaStore DATA column
     * from the first row; null when the provider gives no cursor or no such column.
     */
    private String getImagePath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery leaves the cursor's lifetime to the activity, which is why it is not closed
        // here.
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (columnIndex < 0) {
            return null;
        }
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    /**
     * Only serves to tell this fragment's picker result apart from other requests in
     * onActivityResult.
     */
    private final int PHOTO_SELECT_CODE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, request code: " + requestCode + ", result code: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PHOTO_SELECT_CODE:
                Log.d(TAG, "Photo code");
                // A cancelled pick, or one without a file path, does not reach setBackground, so the
                // current background stays.
                if (resultCode == Activity.RESULT_OK) {
                    String path = getImagePath(data.getData());
                    Log.d(TAG, "OK result, path: " + path);
                    if (path != null) {
                        valrilor.setBackground(path);
                    }
                }
                break;
        }
    }

    @Click(R.id.text_style_grid_button)
    void onGridClick() {
        // Because the grid gets the list's own adapter, grid positions match list positions, so
        // position 0 in the grid also opens the picker.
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
