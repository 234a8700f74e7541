/*
 * Applies a typeface to the selected text display from a horizontal list of fonts loaded from
 * "fonts", with a grid dialog as a second way to pick. The list and the dialog each have their own
 * FontAdapter over the same folder, differing only in text size, and both send the tapped position
 * to processSelection. That method always resolves the typeface through the list's adapter, so the
 * two adapters must list fonts in the same order for grid taps to pick the right font.
 */
package com.valrilor.android.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.valrilor.android.R;
import com.valrilor.android.adapters.FontAdapter;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.dialogs.GridSelectionDialog;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

@EFragment(R.layout.fragment_font_selection)
public class FontSelectionFragment extends Fragment {

    @ViewById(R.id.hlist)
    HListView fontList;
    private FontAdapter adapter;

    private FontAdapter dialogAdapter;
    private GridSelectionDialog gridDialog = new GridSelectionDialog();

    /**
     * Set in afterViews from the application object; processSelection needs it set before any tap.
     */
    Valrilor valrilor;

    /**
     * Does nothing unless a TextDisplay is selected.
     */
    private void processSelection(int position) {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            // Both branches hand over what the list adapter's getTypeface returns, null included,
            // so an entry without a typeface clears the display's typeface.
            if (adapter.getTypeface(position) != null) {
                ((TextDisplay) display).setTypeface(adapter.getTypeface(position));
            } else {
                ((TextDisplay) display).setTypeface(null);
            }
        }
    }

    @AfterViews
    void afterViews() {
        valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
        adapter = new FontAdapter(getActivity(), "fonts");
        // The list shows previews at size 25, while the dialog's adapter below uses 15.
        adapter.setTextSize(25);
        fontList.setAdapter(adapter);
        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processSelection(position);
            }
        });

        // separate adapter with smaller text for the grid dialog
        dialogAdapter = new FontAdapter(getActivity(), "fonts");
        dialogAdapter.setTextSize(15);
    }

    @Click(R.id.text_style_grid_button)
    void onGridClick() {
        // The dialog shows dialogAdapter, but its taps are resolved against adapter in
        // processSelection.
        gridDialog.setAdapter(dialogAdapter);
        gridDialog.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                processSelection(position);
            }
        });
        gridDialog.show(getChildFragmentManager(), "grid");
    }

}
