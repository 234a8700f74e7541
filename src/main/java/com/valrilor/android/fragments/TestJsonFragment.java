/*
 * Debug screen: pressing the test button serializes the application-wide valrilor through
 * getMemento and shows the string in the text view.
 */
package com.valrilor.android.fragments;

import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.valrilor.Valrilor;

@EFragment(R.layout.fragment_test_json)
public class TestJsonFragment extends Fragment{

	@ViewById(R.id.test_json)
	TextView testJson;
	
	@ViewById(R.id.test_button)
	Button testButton;
	
	@Click(R.id.test_button)
	public void onTestClick() {
		Valrilor wg = ((ValriLor) getActivity().getApplication()).getValrilor();
		// This is the same memento text the save dialog writes to the template file.
		String output = wg.getMemento().toString();
		testJson.setText(output);
	}
}
