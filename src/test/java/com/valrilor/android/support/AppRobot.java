/*
 * Launches MainActivity_ and drives it through its views, draining the main looper after each
 * step. The constructor waits for the ProgressDialog shown at launch to close before returning, so
 * tests never act while it is up. page moves the pager and returns the adapter's fragment for that
 * index. The tap, grid and insert helpers build on page and on ShadowDialog's latest dialog, so
 * each assumes the dialog it needs was the last one opened. The model comes from the app-wide
 * ValriLor instance, so it outlives any single activity.
 */
package com.valrilor.android.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.s4d.utils.adapters.InMemoryFragmentPagerAdapter;
import com.valrilor.android.R;
import com.valrilor.android.activities.MainActivity_;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.valrilor.Valrilor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Starts the app as its launcher does and drives it as a user would. */
public class AppRobot {

    public final MainActivity_ activity;

    public AppRobot() {
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        final Dialog migrating = ShadowDialog.getLatestDialog();
        assertTrue(migrating instanceof ProgressDialog);
        // Waits up to about five seconds for the dialog to close.
        waitFor(() -> !migrating.isShowing());
        settle();
    }

    public Valrilor valrilor() {
        return ValriLor.getInstance().getValrilor();
    }

    /** Runs what the main looper holds, letting background loaders post their results. */
    public static void settle() {
        // Five rounds of idling with 20 ms sleeps give background threads time to post results;
        // the final idle runs whatever the last sleep let them post.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) {
        try {
            // Polls up to 500 times with 10 ms sleeps, running the looper before each check, so
            // the wait is about five seconds plus idle time.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                sleep(10);
            }
        } catch (Exception e) {
            // Any exception thrown by the condition fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        // Reached only when the condition stayed false on every try.
        assertTrue("condition never held", false);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Shows the pager page at index and returns its fragment. */
    public Fragment page(int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.control_pager);
        // Passing false skips the scroll animation, so the page is current at once.
        pager.setCurrentItem(index, false);
        settle();
        // The fragment is taken from the adapter by index, not looked up among the pager's views.
        return ((InMemoryFragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** Taps item position of the page's strip. */
    public void tapStripItem(int pageIndex, int position) {
        ViewGroup strip = (ViewGroup) page(pageIndex).getView().findViewById(R.id.hlist);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(position).performClick();
        settle();
    }

    public View pageView(int pageIndex, int id) {
        return page(pageIndex).getView().findViewById(id);
    }

    /** Opens the page's grid dialog. */
    public GridView openGrid(int pageIndex) {
        pageView(pageIndex, R.id.text_style_grid_button).performClick();
        settle();
        // The grid is found by searching the dialog window's views depth first.
        return findGrid((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Opens the page's grid and taps its item at position. */
    public void tapGridItem(int pageIndex, int position) {
        GridView grid = openGrid(pageIndex);
        // getView builds a fresh item view for the click, and the position also serves as the item
        // id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        settle();
    }

    private static GridView findGrid(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GridView) {
                return (GridView) child;
            }
            // Returns the first GridView in depth-first order, or null when the tree holds none.
            GridView inner = child instanceof ViewGroup ? findGrid((ViewGroup) child) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Inserts text through the TEXT page's dialog, as a user types it. */
    public void insertText(String text) {
        pageView(0, R.id.text_button).performClick();
        settle();
        answerTextDialog(text, AlertDialog.BUTTON_POSITIVE);
    }

    public static void answerTextDialog(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        dialog.getButton(button).performClick();
        settle();
    }
}
