package com.valrilor.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;

/**
 * One instance is reused, and each show overload sets exactly one of textDisplay or valrilor,
 * which decides whether Insert edits an existing display or creates a new one; a dialog rebuilt
 * without either takes them from the selection.
 */
public class EditTextDisplayDialogFragment extends DialogFragment {
	private static final String TAG = "EditTextDisplayDialogFragment";
	
	private TextDisplay textDisplay;
	private Valrilor valrilor;

	private EditText editor;
	
	public void show(FragmentManager fm, String tag, TextDisplay textDisplay) {
		Log.d(TAG, "Text display content: "+ textDisplay.getText());
		this.textDisplay = textDisplay;
		this.valrilor = null;
		this.show(fm, tag);
	}
	
	public void show(FragmentManager fm, String tag, Valrilor valrilor) {
		this.valrilor = valrilor;
		this.textDisplay = null;
		this.show(fm, tag);
	}
	
	/**
	 * Clears both references after either button, so the dialog holds neither the display nor the
	 * valrilor until its next show.
	 */
	private void releaseResources() {
		textDisplay = null;
		valrilor = null;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Rebuilt after a configuration change, the dialog has lost what show() set, so it takes
		// the target again as the TEXT page chose it: the selected text, or else a new one.
		if(textDisplay == null && valrilor == null) {
			Valrilor appValrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
			if(appValrilor.getSelectedDisplay() instanceof TextDisplay) {
				textDisplay = (TextDisplay) appValrilor.getSelectedDisplay();
			} else {
				valrilor = appValrilor;
			}
		}

		View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
		editor = (EditText) content.findViewById(R.id.edittext);

		// The editor is pre-filled only when editing an existing display; new text starts empty.
		if(textDisplay != null) {
			Log.d(TAG, "Setting text in onCreateDialog(): "+ textDisplay.getText());
			editor.setText(textDisplay.getText());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(content)
		.setTitle("Insert Text")
		.setPositiveButton("Insert", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String text = editor.getText().toString();
				if(textDisplay != null) {
					textDisplay.setText(text);
				} else {
					valrilor.createTextDisplay(text);	
				}
				releaseResources();
				dialog.dismiss();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				releaseResources();
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}
}
