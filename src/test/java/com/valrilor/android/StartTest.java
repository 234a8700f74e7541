/*
 * Launches the app through AppRobot on a 360 by 720 dp screen and checks the first screen: a
 * square canvas, the ad view, nine tabs in order, the TEXT page open, and every options submenu
 * item present. It then draws the whole window into a bitmap and writes it as a PNG to
 * target/screen.png, relative to the working directory. FileOutputStream throws if the target
 * directory does not exist.
 */
package com.valrilor.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.android.gms.ads.AdView;
import com.valrilor.android.support.AppRobot;
import com.valrilor.android.views.ValrilorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/** The start: the app as its launcher opens it, with its screen written to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class StartTest {

    /**
     * Tab titles in the order the tab strip shows them; the page indices used in the other tests
     * follow this order.
     */
    private static final String[] TABS = { "TEXT", "TEMPLATES", "BACKGROUND", "FONT", "STYLE", "COLOR",
            "HIGHLIGHT COLOR", "SHADOW COLOR", "STICKERS" };

    @Test
    public void startShowsCanvasTabsTextPageAndMenu() throws Exception {
        AppRobot app = new AppRobot();

        View canvas = app.activity.findViewById(R.id.render_area);
        assertTrue(canvas instanceof ValrilorView);
        assertTrue(canvas.getWidth() > 0);
        // The canvas is laid out square, so its height equals its width.
        assertEquals(canvas.getWidth(), canvas.getHeight());
        assertTrue(app.activity.findViewById(R.id.adView) instanceof AdView);

        // The tab views are the children of the tab strip's first child, not of the strip itself.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) app.activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(TABS.length, tabs.getChildCount());
        for (int i = 0; i < TABS.length; i++) {
            assertEquals(TABS[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(0, ((ViewPager) app.activity.findViewById(R.id.control_pager)).getCurrentItem());
        assertEquals("Insert Text", ((Button) app.activity.findViewById(R.id.text_button)).getText().toString());

        MenuBuilder menu = new MenuBuilder(app.activity);
        app.activity.onCreateOptionsMenu(menu);
        int[] items = { R.id.action_new, R.id.action_save, R.id.action_save_template_in_menu, R.id.action_share,
                R.id.action_share_instagram, R.id.action_remove_watermark, R.id.action_load, R.id.action_save_template_as };
        for (int id : items) {
            // Each item sits in the submenu of menu_options rather than at the top level of the
            // menu.
            assertNotNull(menu.findItem(R.id.menu_options).getSubMenu().findItem(id));
        }

        View root = app.activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view captures everything in the window, not just the content layout.
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
