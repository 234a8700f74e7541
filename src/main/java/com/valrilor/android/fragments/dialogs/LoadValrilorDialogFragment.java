/*
 * Lists the files saved in the template directory in a dialog and loads the tapped one into the
 * application-wide valrilor. The steps depend on the dialog lifecycle order. onCreateDialog
 * inflates the layout. onStart creates the adapter and finds the list and empty views. onResume,
 * which runs after onStart, fills the adapter from the directory and chooses which view is
 * visible. A tap passes the file name to loadValrilor, which reads the file as a serialized
 * memento, and then dismisses the dialog.
 */
package com.valrilor.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrilor.android.R;
import com.valrilor.android.adapters.FileListAdapter;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.app.ValrilorFileSystem;
import com.valrilor.android.valrilor.Valrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoadValrilorDialogFragment extends DialogFragment {
	private static final String TAG = "LoadValrilorDialogFragment";

	private FileListAdapter fileAdapter;
	private ListView fileList;
	private View emptyView;
	
	@Override
	public void onStart() {
		super.onStart();

		// A new, empty adapter is made on each start; it holds no files until onResume sets them.
		fileAdapter = new FileListAdapter(getActivity());
		
		// super.onStart() shows the dialog, and only then can its inflated views be found, so
		// these lookups come after that call.
		fileList = (ListView) getDialog().findViewById(R.id.saved_files_list);
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Only the file name is passed on, because loadValrilor rebuilds the path from the
				// template save directory, so listed files must come from that same directory.
				String name = ((File)fileAdapter.getItem(pos)).getName();
				Log.d(TAG, "Loading file: "+ ((File) fileAdapter.getItem(pos)).getAbsolutePath());
				loadValrilor(name);
				getDialog().dismiss();
			}
		});
		
		emptyView = getDialog().findViewById(android.R.id.empty);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_load_valrilor, null));
		
		builder.setTitle("Load")
		.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		File dir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(getActivity());
		Log.d(TAG, "Template dir: "+ dir.getAbsolutePath());
		// Only regular files are kept, so the thumbnails subfolder that the save dialog writes
		// into this directory is not listed.
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		fileAdapter.setFiles(files);

		// show the empty view when there aren't any saved files
		if(files.length == 0) {
			fileList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			fileList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the valrilor first, so an unreadable file leaves it empty; lines are joined without
	 * separators, so line breaks in the file are dropped.
	 */
	private void loadValrilor(String fileName) {
		Log.d(TAG, "Loading Wordgramm");
		
		Valrilor valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
		valrilor.clear();
		
		File dir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(getActivity());
		// A file listed as "party" is reopened as "party" inside the template directory.
		File toLoad = new File(dir.getAbsolutePath()+File.separator+fileName);
		
		try {
			StringBuilder text = new StringBuilder();
			FileInputStream fis = new FileInputStream(toLoad);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			String line;
			try {
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
			} finally {
				// Closing the reader also closes the FileInputStream beneath it, and the finally
				// does this even when a read fails.
				br.close();
			}
			
			String memento = text.toString();
			Log.d(TAG, "Contents: \n" + memento);
			
			// Reached only when reading succeeded; after an IOException the valrilor stays
			// cleared, and the click handler still dismisses the dialog.
			valrilor.restoreFromSerializedMemento(memento);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Valrilor Loaded");
	}
}
