/*
 * Exercises each options menu action, with a fresh AppRobot built inside every test. clickMenu
 * fires an item through the activity shadow, drains the looper and returns the newest dialog, so
 * tests can read its title or press its buttons. Saved images are found by name pattern in the
 * Valrilor folder on external storage, and templates in the app's private projects directory.
 * Purchase state comes from a billing stub that one test seeds with an owned item before launch.
 * The @After method resets that stub so an owned item never carries into later tests.
 */
package com.valrilor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListPopupWindow;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrilor.android.support.AppRobot;
import com.valrilor.android.valrilor.TextDisplay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

/** The options menu: New, Save, Save template, Share, Instagram, Remove watermark and the MENU key. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private AppRobot app;

    @After
    public void forgetPurchases() {
        // Calling the setter with no items clears whatever owned purchase a test set.
        IInAppBillingService.Stub.setOwnedForTest();
    }

    private AlertDialog clickMenu(int id) {
        // clickMenuItem returns false when no handler takes the item, which fails the test here.
        assertTrue(shadowOf(app.activity).clickMenuItem(id));
        AppRobot.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private File[] savedImages() {
        // Only files named valrilor_*.png are counted; listFiles returns null if the folder does
        // not exist.
        return new File(Environment.getExternalStorageDirectory(), "Valrilor").listFiles(
                (dir, name) -> name.startsWith("valrilor_") && name.endsWith(".png"));
    }

    @Test
    public void newAsksFirstThenYesClearsAndNoKeeps() {
        app = new AppRobot();
        app.insertText("Keep me");
        // Pressing No must leave the single display in place.
        clickMenu(R.id.action_new).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRobot.settle();
        assertEquals(1, app.valrilor().getAllDisplays().size());
        AlertDialog dialog = clickMenu(R.id.action_new);
        assertEquals("New Valrilor", title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.settle();
        assertTrue(app.valrilor().getAllDisplays().isEmpty());
        // Yes clears the background as well as the displays.
        assertNull(app.valrilor().getBackground());
    }

    @Test
    public void newLeavesNothingSelectedSoInsertAddsAndTheTemplateHasNoBackground() throws Exception {
        app = new AppRobot();
        // Page 2 is BACKGROUND in the tab order, so a background is picked before New; the later
        // empty template field then shows that New cleared it.
        app.tapStripItem(2, 1);
        app.insertText("Old");
        clickMenu(R.id.action_new).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.settle();
        // The button reading Insert Text shows that nothing is selected after New.
        assertEquals("Insert Text", ((Button) app.pageView(0, R.id.text_button)).getText().toString());
        app.insertText("Fresh");
        assertEquals(1, app.valrilor().getAllDisplays().size());
        assertEquals("Fresh", ((TextDisplay) app.valrilor().getSelectedDisplay()).getText());
        clickMenu(R.id.action_save_template_in_menu);
        // Templates are files ending in _valrilor_template in the private projects directory,
        // stored as JSON text.
        File[] saved = app.activity.getDir("projects", 0).listFiles((dir, name) -> name.endsWith("_valrilor_template"));
        JsonObject template = JsonParser.parseString(new String(Files.readAllBytes(saved[0].toPath()))).getAsJsonObject();
        // A cleared background is written as an empty string.
        assertEquals("", template.get("background").getAsString());
    }

    @Test
    public void saveWritesA615PngScansItAndSaysSaved() {
        app = new AppRobot();
        app.insertText("Saved");
        assertEquals("Saved", title(clickMenu(R.id.action_save)));
        File[] images = savedImages();
        assertEquals(1, images.length);
        Bitmap image = BitmapFactory.decodeFile(images[0].getAbsolutePath());
        // Saved images are 615 pixels square.
        assertEquals(615, image.getWidth());
        assertEquals(615, image.getHeight());
        // The media scanner shadow records every path it was asked to scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(images[0].getAbsolutePath()));
    }

    @Test
    public void saveTemplateKeepsFilesThumbnailAndPublicCopyAndRefreshesTheStrip() {
        app = new AppRobot();
        app.insertText("Template");
        clickMenu(R.id.action_save_template_in_menu);
        File projects = app.activity.getDir("projects", 0);
        File[] saved = projects.listFiles((dir, name) -> name.endsWith("_valrilor_template"));
        assertEquals(1, saved.length);
        // A thumbnail with the same file name is kept under thumbnails inside projects.
        assertTrue(new File(projects, "thumbnails/" + saved[0].getName()).exists());
        File[] publicCopies = new File(Environment.getExternalStorageDirectory(), "Valrilor/Templates").listFiles();
        assertEquals(1, publicCopies.length);
        ViewGroup strip = (ViewGroup) app.pageView(1, R.id.hlist);
        // The strip row on the TEMPLATES page holds three items once the save has refreshed it.
        assertEquals(3, ((ViewGroup) strip.getChildAt(0)).getChildCount());
    }

    @Test
    public void shareSavesThenOffersTheImageToAnyApp() {
        app = new AppRobot();
        // Share runs with no text inserted; it still saves an image first, and the EXTRA_STREAM
        // check below relies on that saved file.
        clickMenu(R.id.action_share);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is a file URI pointing at the saved image.
        assertEquals(Uri.fromFile(savedImages()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramMissingSaysSoAndInstalledGetsTheImage() {
        app = new AppRobot();
        assertEquals("Instagram Not Found", title(clickMenu(R.id.action_share_instagram)));
        // Without the package installed, only a dialog appears and no activity is started.
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Registering the package with the shadow package manager makes it appear installed for
        // the second click.
        shadowOf(app.activity.getPackageManager()).installPackage(instagram);
        clickMenu(R.id.action_share_instagram);
        Intent send = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(Uri.fromFile(savedImages()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void removeWatermarkStaysUnpaidThroughTheStandIn() {
        app = new AppRobot();
        AlertDialog offer = clickMenu(R.id.action_remove_watermark);
        assertEquals(app.activity.getString(R.string.remove_watermark), title(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.settle();
        // The purchase flow starts an activity with this action, but the stub owns nothing, so no
        // purchase is recorded and the watermark stays.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(app.activity).getNextStartedActivity().getAction());
        assertTrue(app.valrilor().isNeedForWatermark);
        // The shadow bitmap's description records what was drawn onto it, so the watermark
        // resource's name appears only when it was drawn.
        assertTrue(shadowOf(app.valrilor().build(app.activity, 615, 615)).getDescription().contains("watermark_valrilor"));
        MenuBuilder menu = new MenuBuilder(app.activity);
        // Filling a fresh menu directly lets the test read item visibility without opening the
        // menu.
        app.activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_remove_watermark).isVisible());
    }

    @Test
    public void ownedPurchaseRemovesTheWatermarkAndHidesTheItem() {
        // The stub is seeded before the activity starts, so the app already sees the purchase at
        // launch.
        IInAppBillingService.Stub.setOwnedForTest("removewatermark");
        app = new AppRobot();
        MenuBuilder menu = new MenuBuilder(app.activity);
        app.activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_remove_watermark).isVisible());
        assertFalse(app.valrilor().isNeedForWatermark);
        assertFalse(shadowOf(app.valrilor().build(app.activity, 615, 615)).getDescription().contains("watermark_valrilor"));
    }

    @Test
    public void menuKeyOpensTheOptions() {
        app = new AppRobot();
        // The activity must consume the MENU key.
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        AppRobot.settle();
        ListPopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue(options.isShowing());
        // The popup lists eight entries, the same count as the submenu items that StartTest
        // checks.
        assertEquals(8, options.getListView().getAdapter().getCount());
    }
}
