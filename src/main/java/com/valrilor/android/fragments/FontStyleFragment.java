/*
 * Keeps the text-size seekbar, alignment buttons and line-spacing buttons in step with the
 * selected display and writes each change back to it. onStart registers the fragment as a Valrilor
 * listener, attaches one shared observer to the selected display and refreshes the controls;
 * onStop removes both. Each control edits the selected TextDisplay, and the display's observer
 * notification calls updateView to redraw the controls. A selection change moves the observer to
 * the new display. valrilor is set in afterViews, so onStart relies on the views having been bound
 * first.
 */
package com.valrilor.android.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.s4d.utils.Observer;
import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

/**
 * This fragment keeps the size, alignment and spacing controls in step with the selected display.
 * It follows selection changes through the Valrilor listener and edits to the display through an
 * observer.
 */
@EFragment(R.layout.fragment_text_style)
public class FontStyleFragment extends Fragment implements Valrilor.ValrilorListener {

    @ViewById(R.id.text_size_seekbar)
    SeekBar textSizeSeekbar;

    @ViewById(R.id.button_align_left)
    ImageButton buttonAlignLeft;
    @ViewById(R.id.button_align_center)
    ImageButton buttonAlignCenter;
    @ViewById(R.id.button_align_right)
    ImageButton buttonAlignRight;

    @ViewById(R.id.button_increase_line_spacing)
    ImageButton buttonIncreaseLineSpacing;
    @ViewById(R.id.button_decrease_line_spacing)
    ImageButton buttonDecreaseLineSpacing;

    private Valrilor valrilor;

    private final static String TAG = "FontStyleFragment";

    private final int SEEKBAR_OFFSET = 6;

    /**
     * The size resolution of the seekbar. Higher values mean a smaller step
     */
    private final int SEEKBAR_TOTAL = 1000;

    @AfterViews
    void afterViews() {
        valrilor = ((ValriLor) getActivity().getApplication()).getValrilor();
        // With max at SEEKBAR_TOTAL, progress / SEEKBAR_TOTAL always lies between 0 and 1.
        textSizeSeekbar.setMax(SEEKBAR_TOTAL);
        textSizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the text size multiplier is the square root of the seekbar fraction
                float textSizeMultiplier = (float) Math.sqrt(seekBar.getProgress() / (float) (SEEKBAR_TOTAL));
                Log.d(TAG, "New text size percent: " + (textSizeMultiplier));
                // For example, progress 250 gives sqrt(0.25) = 0.5 and progress 1000 gives 1.0.
                // Only the user's moves are applied; updateView and a restored state only show it.
                if (fromUser) applyNewTextSize(textSizeMultiplier);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private ValrilorDisplay displayBeingWatched;
    /**
     * One observer instance is used for every display, so removeObserver detaches exactly what
     * addObserver attached.
     */
    private Observer displayObserver = new Observer() {
        @Override
        public void update() {
            updateView();
        }
    };

    private void startWatchingDisplay(ValrilorDisplay display) {
        // Detaching first means at most one display is watched at a time.
        stopWatchingDisplay();
        if (display != null) {
            display.addObserver(displayObserver);
            // The field is only replaced when a new display is watched; stopWatchingDisplay
            // removes the observer but leaves this reference set.
            displayBeingWatched = display;
        }
    }

    private void stopWatchingDisplay() {
        if (displayBeingWatched != null) {
            displayBeingWatched.removeObserver(displayObserver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listener and observer are set up before updateView so later edits and selection changes
        // keep the controls current.
        valrilor.addListener(this);
        startWatchingDisplay(valrilor.getSelectedDisplay());
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart so a stopped fragment no longer reacts to display or selection changes.
        stopWatchingDisplay();
        valrilor.removeListener(this);
    }

    /**
     * The value is the 0 to 1 multiplier from the seekbar listener; it is ignored unless a
     * TextDisplay is selected.
     */
    public void applyNewTextSize(float value) {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            ((TextDisplay) display).setTextSize(value);
        }
    }

    @Click(R.id.button_align_left)
    public void applyLeftAlignment() {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            ((TextDisplay) display).setAlignment(TextDisplay.Alignment.LEFT);
        }
    }

    @Click(R.id.button_align_center)
    public void applyCenterAlignment() {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            ((TextDisplay) display).setAlignment(TextDisplay.Alignment.CENTER);
        }
    }

    @Click(R.id.button_align_right)
    public void applyRightAlignment() {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            ((TextDisplay) display).setAlignment(TextDisplay.Alignment.RIGHT);
        }
    }

    @Click(R.id.button_increase_line_spacing)
    public void applyIncreaseLineHeight() {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            TextDisplay textDisplay = (TextDisplay) display;
            float currLineSpacing = textDisplay.getLineSpacing();
            // The step shrinks with the spacing: +0.1 at 1.0 or above, +0.05 above 0.1, else
            // +0.01; for example 1.2 becomes 1.3, 0.5 becomes 0.55 and 0.05 becomes 0.06.
            if (currLineSpacing >= 1.0f) {
                textDisplay.setLineSpacing(currLineSpacing + 0.1f);
            } else if (currLineSpacing > 0.1) {
                textDisplay.setLineSpacing(currLineSpacing + 0.05f);
            } else {
                textDisplay.setLineSpacing(currLineSpacing + 0.01f);
            }
        }
    }

    @Click(R.id.button_decrease_line_spacing)
    public void applyDecreaseLineHeight() {
        ValrilorDisplay display = valrilor.getSelectedDisplay();
        if (display != null && display instanceof TextDisplay) {
            TextDisplay textDisplay = (TextDisplay) display;
            float currLineSpacing = textDisplay.getLineSpacing();
            // At exactly 0 nothing changes; otherwise the steps mirror the increase, with the
            // smallest step floored at 0, so 0.005 becomes 0, 0.5 becomes 0.45 and 1.5 becomes
            // 1.4.
            if (currLineSpacing != 0.0f) {
                if (currLineSpacing <= 0.1) {
                    textDisplay.setLineSpacing(Math.max(0f, currLineSpacing - 0.01f));
                } else if (currLineSpacing <= 1.0f) {
                    textDisplay.setLineSpacing(currLineSpacing - 0.05f);
                } else {
                    textDisplay.setLineSpacing(currLineSpacing - 0.1f);
                }
            }
        }
    }

    private void updateView() {
        ValrilorDisplay display = valrilor.getSelectedDisplay();

        if (display != null && display instanceof TextDisplay) {
            TextDisplay textDisplay = (TextDisplay) display;
            // inverse of the square root mapping used in the seekbar listener
            textSizeSeekbar.setProgress((int) ((Math.pow(textDisplay.getTextSize(), 2)) * SEEKBAR_TOTAL));

            // All three are enabled first, then the current alignment's button is disabled so it
            // shows as already active.
            buttonAlignLeft.setEnabled(true);
            buttonAlignCenter.setEnabled(true);
            buttonAlignRight.setEnabled(true);
            switch (textDisplay.getAlignment()) {
                case LEFT:
                    buttonAlignLeft.setEnabled(false);
                    break;
                case CENTER:
                    buttonAlignCenter.setEnabled(false);
                    break;
                case RIGHT:
                    buttonAlignRight.setEnabled(false);
                    break;

            }

            buttonIncreaseLineSpacing.setEnabled(true);
            buttonDecreaseLineSpacing.setEnabled(true);
            // Decrease is disabled only at exactly 0, the same value at which
            // applyDecreaseLineHeight does nothing.
            if (textDisplay.getLineSpacing() == 0.0f) {
                buttonDecreaseLineSpacing.setEnabled(false);
            }
        }
    }

    @Override
    public void onSelectionChange(ValrilorDisplay selectedDisplay) {
        // updateView reads the selection from valrilor itself, not from the parameter.
        updateView();
        startWatchingDisplay(selectedDisplay);
    }

    @Override
    public void onDisplayAdded(ValrilorDisplay display) {

    }

    @Override
    public void onDisplayRemoved(ValrilorDisplay display) {

    }

    @Override
    public void onBackgroundChange() {

    }

}
