package com.valrilor.android.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ImageView;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.valrilor.Valrilor;

@EFragment(R.layout.fragment_test_render)
public class TestRenderFragment extends Fragment{

	@ViewById(R.id.test_render)
	ImageView testRender;
	
	@ViewById(R.id.render_button)
	Button renderButton;
	
	@Click(R.id.render_button)
	public void onRenderClick() {
		Valrilor wg = ((ValriLor) getActivity().getApplication()).getValrilor();
		// Renders the shared valrilor into a 615 by 615 bitmap; the save dialog uses the same
		// build call at 100 by 100 for thumbnails.
		Bitmap output = wg.build(getActivity(), 615, 615); 
		testRender.setImageBitmap(output);
	}
}
