/*
 * Sets the highlight color of the selected text display from a horizontal swatch list, with a grid
 * dialog over the same adapter. Taps from the list or the dialog reach processSelection, which
 * takes the color at that position and hands it to applyColor. The fragment uses the
 * background-selection layout for its hlist and grid-button ids, and depends on afterViews having
 * assigned valrilor and adapter before any tap.
 */
package com.valrilor.android.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.adapters.ColorSwatchAdapter;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.dialogs.GridSelectionDialog;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

@EFragment(R.layout.fragment_background_selection)
public class HighlightColorSelectionFragment extends Fragment {

    @ViewById(R.id.hlist)
    HListView colorList;
    private ColorSwatchAdapter adapter;

    private Valrilor valrilor;

    /**
     * Created with the fragment and reused each time the grid button is pressed.
     */
    private GridSelectionDialog gridDialog = new GridSelectionDialog();

    @AfterViews
    void afterViews() {
        valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
        adapter = new ColorSwatchAdapter(getActivity());
        colorList.setAdapter(adapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processSelection(position);
            }
        });

    }

    private void processSelection(int position) {
        // The adapter item is unboxed from Integer; an item of another type would throw
        // ClassCastException.
        applyColor((Integer) adapter.getItem(position));
    }

    private void applyColor(int color) {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        // A missing selection or a display that is not a TextDisplay makes the tap a no-op.
        if (display != null && display instanceof TextDisplay) {
            ((TextDisplay) display).setHighlightColor(color);
        }
    }

    @Click(R.id.text_style_grid_button)
    void onGridClick() {
        // The grid uses the list's adapter, so grid and list positions refer to the same colors.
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
