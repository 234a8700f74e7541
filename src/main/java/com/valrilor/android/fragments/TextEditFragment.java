/*
 * Drives the text tool. One button opens a dialog that either edits the selected text display or
 * inserts a new one, and the button's label follows the valrilor's selection. afterViews fetches
 * the shared valrilor and registers this fragment as a listener, and onDestroyView removes it. In
 * between, onSelectionChange and onStart both call updateView. Only selection changes matter here;
 * the other listener callbacks do nothing.
 */
package com.valrilor.android.fragments;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.fragments.dialogs.EditTextDisplayDialogFragment;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

@EFragment(R.layout.fragment_edit_text)
public class TextEditFragment extends Fragment implements Valrilor.ValrilorListener{
	private static final String TAG = "TextEditFragment";
	
	private Valrilor valrilor;

	/**
	 * One dialog instance serves every click; the show overload chosen in onTextButtonClick sets
	 * it to edit or insert.
	 */
	private EditTextDisplayDialogFragment editDialogFrag = new EditTextDisplayDialogFragment();
	
	private TextWatcher myTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable newEditable) {
			ValrilorDisplay selection = valrilor.getSelectedDisplay();
			if(selection != null && (selection instanceof TextDisplay)) {
				((TextDisplay)selection).setText(newEditable.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSeq, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence charSeq, int start, int end, int count) {}
	};
	
	@ViewById(R.id.text_button)
	Button textButton;
	
	@AfterViews
	void afterViews() {
		valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
		valrilor.addListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener goes with the view whose label it updates.
		valrilor.removeListener(this);
	}
	
	/**
	 * Edits the selected TextDisplay in place; with no selection or a non-text selection, the
	 * dialog creates a new text display on the valrilor instead.
	 */
	@Click(R.id.text_button)
	void onTextButtonClick() {
		ValrilorDisplay selected = valrilor.getSelectedDisplay();
		if(selected != null && selected instanceof TextDisplay) {
			editDialogFrag.show(getChildFragmentManager(), "edit", (TextDisplay) selected);
		} else {
			editDialogFrag.show(getChildFragmentManager(), "edit", valrilor);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
		// Sets the label from the current selection each time the fragment starts, not only when
		// the selection changes.
		updateView();
	}

	@Override
	public void onBackgroundChange() {}

	@Override
	public void onDisplayAdded(ValrilorDisplay display) {}

	@Override
	public void onDisplayRemoved(ValrilorDisplay display) {}

	@Override
	public void onSelectionChange(ValrilorDisplay newSelection) {
		updateView();
	}

	private void updateView() {
		ValrilorDisplay selected = valrilor.getSelectedDisplay();
		Log.d(TAG, "onSelectionChange"+ selected);
		
		// instanceof is false for null, so having no selection also shows "Insert Text". This
		// matches onTextButtonClick, which opens the dialog in insert mode in that case.
		if(selected instanceof TextDisplay) {
			String current = ((TextDisplay) selected).getText();
			Log.d(TAG, "its a TextDisplay: "+ current);
			textButton.setText("Edit Text");
		} else {
			Log.d(TAG, "clearing textfield");
			textButton.setText("Insert Text");
		}
	}
	
	
}
