package com.valrilor.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.app.ValrilorFileSystem;
import com.valrilor.android.valrilor.Valrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SaveTemplateDialogFragment extends DialogFragment {
	private static final String TAG = "SaveTemplateDialogFragment";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_save_valrilor, null));
		
		builder.setTitle("Save")
		// Add action buttons
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// nothing is saved while the file name field is empty
				if(((EditText) getDialog().findViewById(R.id.filename)).getText().length() == 0) {
					return;
				}
				saveValrilor();
				dialog.dismiss();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
	
	/**
	 * Writes two files under the typed name: a 100 by 100 PNG thumbnail in the thumbnails
	 * subfolder and the JSON memento in the template directory itself.
	 */
	private void saveValrilor() {
		Log.d(TAG, "Saving Wordgramm");
		
		Valrilor wg = ((ValriLor) getActivity().getApplication()).getValrilor();
		
		// Both the thumbnail and the memento are taken before any file is written, so they
		// describe the same state.
		Bitmap thumbnail = wg.build(getActivity(), 100, 100);
		String valrilorJson = wg.getMemento().toString();

		// locate the template directory on the system
		File directory = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(getActivity());
		File valrilorThumbnailFile;
		File valrilorTemplateFile;
		
		// The typed name, with path separators replaced so both files stay in their folders.
		String name = ((EditText) getDialog().findViewById(R.id.filename)).getText().toString().replace(File.separatorChar, '_');
		String filename = name;
		
		// use the typed name, or while it is in use, the name plus a random UUID
		while(true) {
			Log.d(TAG, "Proposed file name: "+ filename);
			valrilorThumbnailFile = new File(directory.getAbsolutePath()+File.separator+"thumbnails"+File.separator+filename);
			valrilorTemplateFile = new File(directory.getAbsolutePath()+File.separator+filename);
			
			if(!valrilorThumbnailFile.exists() && !valrilorTemplateFile.exists()) {
				break;
			}
			filename = name + "_" + UUID.randomUUID();
		}
		
		Log.d(TAG, "Valrilor thumbnail file: "+ valrilorThumbnailFile.getAbsolutePath());
		Log.d(TAG, "Valrilor template file: "+ valrilorTemplateFile.getAbsolutePath());

		try {
			// save the thumbnail bitmap to the file system for loading later
			valrilorThumbnailFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(valrilorThumbnailFile);
			// PNG is lossless, so the quality value of 100 does not change the output.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();

			// save the json memento to the file system for loading later
			valrilorTemplateFile.createNewFile();
			fOut = new FileOutputStream(valrilorTemplateFile);
			try {
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				fOut.write(valrilorJson.getBytes());
			} finally {
				fOut.close();
			}
		} catch (IOException e) {
			// If writing fails partway, the thumbnail can exist without its template file; the
			// error is only printed.
			e.printStackTrace();
		}
	}
}
