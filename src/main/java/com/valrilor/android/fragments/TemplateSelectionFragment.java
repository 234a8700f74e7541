/*
 * Shows saved templates in a horizontal list and a grid dialog, and loads the chosen one into the
 * application-wide valrilor, replacing what it held. afterViews fetches the shared valrilor and
 * creates a TemplateAdapter whose items are file paths. The list, the grid dialog and
 * processSelection all read that one adapter. loadValrilor reads the file as text and hands it to
 * restoreFromSerializedMemento. refreshTemplates and the click handlers need afterViews to have
 * run first.
 */
package com.valrilor.android.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.adapters.TemplateAdapter;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.dialogs.GridSelectionDialog;
import com.valrilor.android.valrilor.Valrilor;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@EFragment(R.layout.fragment_background_selection)
public class TemplateSelectionFragment extends Fragment{
	private static final String TAG = "TemplateSelectionFragment";

	private Valrilor valrilor;
	
	private GridSelectionDialog gridDialog = new GridSelectionDialog();
	
	private TemplateAdapter adapter;
	
	@ViewById(R.id.hlist)
	HListView templateList;
	
	/**
	 * Adapter items are template file paths; selecting one replaces the current valrilor with that
	 * template.
	 */
	private void processSelection(int position) {
		// The item is cast straight to String, so the adapter must hold a path that File can open
		// as given.
		String filepath = (String) adapter.getItem(position);
		
		loadValrilor(filepath);
	}
	
	@AfterViews
	void afterViews() {
		valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();

		adapter = new TemplateAdapter(getActivity());
		templateList.setAdapter(adapter);
		templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				processSelection(position);
			}
		});
	}
	
	/**
	 * The valrilor is cleared before reading, so if the file cannot be read it stays empty instead
	 * of keeping its previous contents.
	 */
	private void loadValrilor(String filepath) {
		Log.d(TAG, "Loading Wordgramm");

		valrilor.clear();
		File toLoad = new File(filepath);
		
		try {
			StringBuilder text = new StringBuilder();
			FileInputStream fis = new FileInputStream(toLoad);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			String line;
			// Lines are appended with no separator: a file with the lines "{"a":" and "1}" becomes
			// the single string "{"a":1}", so line breaks inside the memento are lost.
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			
			String memento = text.toString();
			Log.d(TAG, "Contents: \n" + memento);
			
			// Reached only when the whole file was read; an IOException skips it and leaves the
			// valrilor cleared.
			valrilor.restoreFromSerializedMemento(memento);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Valrilor Loaded");
	}
	
	public void refreshTemplates() {
		// Only tells the list to redraw from the adapter's current data; whether new files show up
		// depends on TemplateAdapter.
		adapter.notifyDataSetChanged();
	}
	
	@Click(R.id.text_style_grid_button)
	void onGridClick() {
		// As with the horizontal list, the dialog gets the same adapter, so a grid position
		// selects the same template.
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
