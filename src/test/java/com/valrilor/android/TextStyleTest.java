/*
 * Drives the TEXT, FONT, STYLE and three colour pages through AppRobot and reads each result from
 * the selected TextDisplay. @Before gives every test a fresh app, and the page constants match the
 * tab order. Most checks insert a text first, since these pages act on the selection. The colour
 * test also shows that taps with nothing selected leave the model unchanged.
 */
package com.valrilor.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrilor.android.support.AppRobot;
import com.valrilor.android.valrilor.TextDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** TEXT, FONT, STYLE and the three colour pages on the selected text. */
@RunWith(RobolectricTestRunner.class)
public class TextStyleTest {

    /**
     * Pager indices of the pages used here; indices 1 and 2, TEMPLATES and BACKGROUND, are not
     * driven in this class.
     */
    private static final int TEXT = 0, FONT = 3, STYLE = 4, COLOR = 5, HIGHLIGHT = 6, SHADOW = 7;

    private AppRobot app;

    @Before
    public void start() {
        app = new AppRobot();
    }

    private TextDisplay selected() {
        return (TextDisplay) app.valrilor().getSelectedDisplay();
    }

    @Test
    public void insertEditAndCancelText() {
        Button textButton = (Button) app.pageView(TEXT, R.id.text_button);
        app.insertText("Hello world");
        assertEquals(1, app.valrilor().getAllDisplays().size());
        assertEquals("Hello world", selected().getText());
        // With a text selected, the TEXT button switches its label from Insert to Edit.
        assertEquals("Edit Text", textButton.getText().toString());

        textButton.performClick();
        AppRobot.settle();
        // The edit dialog opens filled with the current text.
        assertEquals("Hello world", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).getText().toString());
        AppRobot.answerTextDialog("Hello there", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hello there", selected().getText());

        textButton.performClick();
        AppRobot.settle();
        // Cancel leaves both the text and the display count unchanged.
        AppRobot.answerTextDialog("Never mind", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Hello there", selected().getText());
        assertEquals(1, app.valrilor().getAllDisplays().size());

        app.valrilor().selectDisplay(null);
        // Clearing the selection turns the button back to Insert.
        assertEquals("Insert Text", textButton.getText().toString());
    }

    @Test
    public void textDialogOpenWhileTheScreenIsRebuiltStillInsertsThenEdits() {
        app.pageView(TEXT, R.id.text_button).performClick();
        AppRobot.settle();
        // Recreating the activity while the dialog is open checks that the answer still reaches
        // the model afterwards.
        app.activity.recreate();
        AppRobot.settle();
        AppRobot.answerTextDialog("Turned", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Turned", selected().getText());

        // The dialog now belongs to the rebuilt activity, so later lookups go through it instead
        // of app.activity.
        Activity rebuilt = ShadowDialog.getLatestDialog().getOwnerActivity();
        rebuilt.findViewById(R.id.text_button).performClick();
        AppRobot.settle();
        rebuilt.recreate();
        AppRobot.settle();
        AppRobot.answerTextDialog("Edited", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Edited", selected().getText());
        // Editing through the rebuilt screen changes the existing text rather than adding another
        // display.
        assertEquals(1, app.valrilor().getAllDisplays().size());
    }

    @Test
    public void fontFromStripAndGridWithSystemDefaultFirst() {
        ViewGroup strip = (ViewGroup) ((ViewGroup) app.pageView(FONT, R.id.hlist)).getChildAt(0);
        // Strip previews use 25-pixel text and grid previews use 15-pixel text.
        assertEquals(25f, ((TextView) ((ViewGroup) strip.getChildAt(1)).getChildAt(0)).getTextSize(), 0.01f);
        GridView grid = app.openGrid(FONT);
        assertEquals(15f, ((TextView) ((ViewGroup) grid.getAdapter().getView(1, null, grid)).getChildAt(0)).getTextSize(), 0.01f);
        // The grid dialog is cancelled so later grid taps open a fresh one.
        ShadowDialog.getLatestDialog().cancel();
        AppRobot.settle();

        app.insertText("Font");
        app.tapStripItem(FONT, 1);
        // Strip item 1 and grid item 2 give font file paths, while strip item 0, the system
        // default, is stored as null.
        assertEquals("fonts/DejaVuSansMono.ttf", selected().getTypeface());
        app.tapGridItem(FONT, 2);
        assertEquals("fonts/DejaVuSerif.ttf", selected().getTypeface());
        app.tapStripItem(FONT, 0);
        assertNull(selected().getTypeface());
    }

    @Test
    public void styleSizeAlignmentAndSpacing() {
        app.insertText("Style");
        SeekBar size = (SeekBar) app.pageView(STYLE, R.id.text_size_seekbar);
        moveRight(size);
        // The expected values fit size = sqrt(progress / 1000): a new text at progress 250 has
        // size 0.5, and one right step gives sqrt(0.3), so one step here is 50.
        assertEquals((float) Math.sqrt(0.3), selected().getTextSize(), 0.001f);

        ImageButton left = (ImageButton) app.pageView(STYLE, R.id.button_align_left);
        ImageButton center = (ImageButton) app.pageView(STYLE, R.id.button_align_center);
        ImageButton right = (ImageButton) app.pageView(STYLE, R.id.button_align_right);
        center.performClick();
        assertEquals(TextDisplay.Alignment.CENTER, selected().getAlignment());
        // The button for the current alignment is disabled and the other two stay enabled.
        assertTrue(left.isEnabled() && !center.isEnabled() && right.isEnabled());
        right.performClick();
        assertEquals(TextDisplay.Alignment.RIGHT, selected().getAlignment());
        assertTrue(left.isEnabled() && center.isEnabled() && !right.isEnabled());

        ImageButton up = (ImageButton) app.pageView(STYLE, R.id.button_increase_line_spacing);
        ImageButton down = (ImageButton) app.pageView(STYLE, R.id.button_decrease_line_spacing);
        up.performClick();
        // One up step from a new text gives 1.1, but from 0 it gives 0.01, so the step size
        // depends on the current spacing.
        assertEquals(1.1f, selected().getLineSpacing(), 0.0001f);
        // Presses down until the button disables, capped at 200 presses so the loop still ends if
        // it never does.
        for (int i = 0; i < 200 && down.isEnabled(); i++) {
            down.performClick();
        }
        assertEquals(0f, selected().getLineSpacing(), 0f);
        assertFalse(down.isEnabled());
        up.performClick();
        assertEquals(0.01f, selected().getLineSpacing(), 0.0001f);
    }

    private static void moveRight(SeekBar bar) {
        // Sends one DPAD_RIGHT key down, which moves the bar by its key increment.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void rebuiltStylePageLeavesANewTextsSize() {
        app.insertText("Large");
        moveRight((SeekBar) app.pageView(STYLE, R.id.text_size_seekbar));
        // Moving the pager off STYLE before the second insert checks that the first text's slider
        // value is not pushed onto the new text when the page comes back.
        app.page(TEXT);
        app.valrilor().selectDisplay(null);
        app.insertText("Small");
        SeekBar size = (SeekBar) app.pageView(STYLE, R.id.text_size_seekbar);
        assertEquals(0.5f, selected().getTextSize(), 0f);
        // The new text keeps the size 0.5, and the slider shows 250 for it.
        assertEquals(250, size.getProgress());
    }

    @Test
    public void colourPagesSetTheirColourOfTheSelectedTextOnly() {
        app.tapStripItem(COLOR, 3);
        // With nothing selected, a colour tap adds no display.
        assertTrue(app.valrilor().getAllDisplays().isEmpty());

        app.insertText("Colours");
        app.tapStripItem(COLOR, 5);
        // Colours are ARGB: strip item 5 gives opaque blue and highlight item 14 opaque red.
        assertEquals(0xFF0000FF, selected().getTextColor());
        app.tapStripItem(HIGHLIGHT, 14);
        assertEquals(0xFFFF0000, selected().getHighlightColor());
        app.tapGridItem(SHADOW, 0);
        assertEquals(0xFFFFFFFF, selected().getShadowColor());
        // Setting the shadow colour leaves the text colour as it was.
        assertEquals(0xFF0000FF, selected().getTextColor());

        app.valrilor().selectDisplay(null);
        app.tapGridItem(COLOR, 0);
        // With nothing selected, the grid tap leaves the existing text's colour unchanged.
        assertEquals(0xFF0000FF, ((TextDisplay) app.valrilor().getAllDisplays().get(0)).getTextColor());
    }
}
