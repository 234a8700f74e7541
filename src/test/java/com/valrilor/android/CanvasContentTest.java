/*
 * Drives the main activity through AppRobot and reads the canvas from valrilor(), mostly through
 * its serialized memento, to check what templates, backgrounds, stickers and the load and save
 * menus do to it. Strips and grids are addressed by page index and item position. Saved templates
 * are files in the app's private projects folder, with thumbnails in its thumbnails subfolder, and
 * several tests read or empty that folder directly. The nested Gallery provider answers the
 * background pick with a file path the test chooses.
 */
package com.valrilor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.valrilor.android.activities.MainActivity_;
import com.valrilor.android.adapters.TemplateAdapter;
import com.valrilor.android.app.AppInitializer;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.support.AppRobot;
import com.valrilor.android.valrilor.ImageDisplay;
import com.valrilor.android.valrilor.TextDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** What fills the canvas: templates, backgrounds, stickers, and the load and save dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CanvasContentTest {

    /**
     * Page indexes of the templates, background and stickers sections, as passed to pageView,
     * tapStripItem and tapGridItem.
     */
    private static final int TEMPLATES = 1, BACKGROUND = 2, STICKERS = 8;

    /**
     * A new AppRobot per test; the activity and canvas are reached through it.
     */
    private AppRobot app;

    @Before
    public void start() {
        app = new AppRobot();
    }

    private File projects() {
        // getDir creates the private folder if it is missing, so callers always get a directory.
        return app.activity.getDir("projects", 0);
    }

    private String memento() {
        // The canvas state as one string; comparing these tells whether the canvas changed.
        return app.valrilor().getSerializedMemento();
    }

    /** The gallery app's side of a pick: one image row with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the path before
         * registering it.
         */
        static String picked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value per column, so this answers only a single-column projection.
            MatrixCursor row = new MatrixCursor(projection);
            row.addRow(new Object[] { picked });
            return row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String fileText(File file) throws Exception {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void firstStartMigratesTheCannedTemplatesOnce() throws Exception {
        // On first start the templates strip's first child holds two items.
        ViewGroup strip = (ViewGroup) app.pageView(TEMPLATES, R.id.hlist);
        assertEquals(2, ((ViewGroup) strip.getChildAt(0)).getChildCount());
        // Each canned template must exist in projects with a thumbnail, its JSON equal to the
        // asset's; parsing compares structure, not formatting.
        for (String name : app.activity.getAssets().list("canned_templates")) {
            assertTrue(new File(projects(), "thumbnails/" + name).exists());
            String canned = new String(app.activity.getAssets().open("canned_templates/" + name).readAllBytes());
            assertEquals(JsonParser.parseString(canned), JsonParser.parseString(fileText(new File(projects(), name))));
        }
        // A second activity start must not migrate again: this file's modification time and the
        // folder's three entries stay unchanged.
        long before = new File(projects(), "sunny_day").lastModified();
        Robolectric.buildActivity(MainActivity_.class).setup();
        AppRobot.settle();
        assertFalse(ValriLor.getInstance().isTemplateMigrationNeeded());
        assertEquals(before, new File(projects(), "sunny_day").lastModified());
        assertEquals(3, projects().list().length);
    }

    @Test
    public void templateFromStripOrGridReplacesTheCanvas() throws Exception {
        app.insertText("Replaced");
        // The first template replaces the canvas: the inserted text is gone, leaving exactly one
        // text and one image display plus a background.
        app.tapStripItem(TEMPLATES, 0);
        String first = memento();
        assertFalse(first.contains("Replaced"));
        assertEquals(2, app.valrilor().getAllDisplays().size());
        TextDisplay text = (TextDisplay) app.valrilor().getAllDisplays().get(0);
        // Template text fonts are asset paths under fonts/.
        assertTrue(text.getTypeface().startsWith("fonts/"));
        assertTrue(app.valrilor().getAllDisplays().get(1) instanceof ImageDisplay);
        assertNotNull(app.valrilor().getBackground());

        // The grid's second template gives a different memento, still with two displays.
        app.tapGridItem(TEMPLATES, 1);
        assertNotEquals(first, memento());
        assertEquals(2, app.valrilor().getAllDisplays().size());
    }

    @Test
    public void backgroundFromStripGridAndGallery() throws Exception {
        // Positions run one past the icon index: strip 1 gives the first backgrounds/icons name,
        // grid 2 the second; strip 0 opens the gallery below.
        app.tapStripItem(BACKGROUND, 1);
        String firstName = app.activity.getAssets().list("backgrounds/icons")[0];
        assertTrue(memento().contains("\"background\":\"backgrounds/" + firstName + "\""));
        app.tapGridItem(BACKGROUND, 2);
        String secondName = app.activity.getAssets().list("backgrounds/icons")[1];
        assertTrue(memento().contains("\"background\":\"backgrounds/" + secondName + "\""));

        app.tapStripItem(BACKGROUND, 0);
        // Strip item 0 starts a pick for any image type and waits for its result.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = new File(app.activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 20x20 PNG, so the picked path decodes into a background bitmap.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.picked = picked.getAbsolutePath();
        // Registered under the authority gallery, which the content URI below addresses.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri uri = Uri.parse("content://gallery/images/7");
        // Delivers the pick; the app is expected to query the URI and store the returned path as
        // background.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AppRobot.settle();
        assertTrue(memento().contains("\"background\":\"" + picked.getAbsolutePath() + "\""));
        assertNotNull(app.valrilor().getBackground());

        // A provider that answers with no cursor leaves the background as it was.
        app.tapStripItem(BACKGROUND, 0);
        pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // No provider is registered under the authority elsewhere.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://elsewhere/images/8")));
        AppRobot.settle();
        assertTrue(memento().contains("\"background\":\"" + picked.getAbsolutePath() + "\""));
    }

    @Test
    public void stickerFromStripOrGridBecomesAnImageDisplay() throws Exception {
        String[] stickers = app.activity.getAssets().list("stickers");
        // Strip and grid positions follow sticker asset order: strip 0 is the first sticker, grid
        // 1 the second, and the last one added ends up selected.
        app.tapStripItem(STICKERS, 0);
        app.tapGridItem(STICKERS, 1);
        assertEquals(2, app.valrilor().getAllDisplays().size());
        assertEquals("stickers/" + stickers[0], ((ImageDisplay) app.valrilor().getAllDisplays().get(0)).getImageUri());
        assertEquals("stickers/" + stickers[1], ((ImageDisplay) app.valrilor().getAllDisplays().get(1)).getImageUri());
        assertSame(app.valrilor().getAllDisplays().get(1), app.valrilor().getSelectedDisplay());
    }

    @Test
    public void savedTemplateLoadsBackTheSameMemento() {
        // Background, text and sticker together, so the round trip covers each kind of content.
        app.tapStripItem(BACKGROUND, 3);
        app.insertText("Round trip");
        app.tapStripItem(STICKERS, 1);
        String saved = memento();
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_save_template_in_menu));
        AppRobot.settle();
        // Clearing must change the memento, or the reload check below would pass trivially.
        app.valrilor().clear();
        assertNotEquals(saved, memento());
        // Counts files listed before the saved template, skipping folders such as thumbnails, to
        // find its strip position; this expects the strip to list projects' files in the same
        // order.
        int position = 0;
        for (File file : projects().listFiles()) {
            // Saved templates get a _valrilor_template suffix in their file name.
            if (file.getName().endsWith("_valrilor_template")) {
                break;
            }
            position += file.isFile() ? 1 : 0;
        }
        app.tapStripItem(TEMPLATES, position);
        assertEquals(saved, memento());
    }

    private AlertDialog openLoadDialog() {
        // Settles after the menu click so the dialog is showing before it is fetched.
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_load));
        AppRobot.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadDialogListsSavedTemplatesAndATapLoadsOne() throws Exception {
        ListView list = (ListView) openLoadDialog().findViewById(R.id.saved_files_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        int sunny = -1;
        // Items are File objects; the loop finds sunny_day's position.
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals("sunny_day")) {
                sunny = i;
            }
        }
        list.performItemClick(null, sunny, sunny);
        AppRobot.settle();
        // Loading replaces the canvas with the file's JSON, compared by structure.
        assertEquals(JsonParser.parseString(fileText(new File(projects(), "sunny_day"))),
                JsonParser.parseString(memento()));
    }

    @Test
    public void loadDialogShowsTheEmptyViewWithoutSavedTemplates() {
        // Empties projects: thumbnails first, since File.delete removes only empty folders, then
        // the files, then the folder itself.
        for (File file : new File(projects(), "thumbnails").listFiles()) {
            file.delete();
        }
        for (File file : projects().listFiles(File::isFile)) {
            file.delete();
        }
        new File(projects(), "thumbnails").delete();
        assertEquals(0, new TemplateAdapter(app.activity).getCount());
        // init recreates the thumbnails folder but, with migration already done, adds no
        // templates, so the dialog shows its empty view.
        new AppInitializer().init(app.activity);
        assertTrue(new File(projects(), "thumbnails").isDirectory());
        AlertDialog dialog = openLoadDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.saved_files_list).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void saveDialogSavesMementoAndThumbnailOnlyWithAName() throws Exception {
        app.insertText("Named");
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_save_template_as));
        AppRobot.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int before = projects().list().length;
        // Confirming with an empty name must write nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.settle();
        assertEquals(before, projects().list().length);

        // Saves under the name mine twice.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_save_template_as));
            AppRobot.settle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.filename)).setText("mine");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRobot.settle();
        }
        // The first save wrote the memento and a thumbnail under the given name.
        assertEquals(memento(), fileText(new File(projects(), "mine")));
        assertTrue(new File(projects(), "thumbnails/mine").exists());
        // Saving under a name in use keeps the earlier template.
        assertEquals(2, projects().listFiles((dir, name) -> name.startsWith("mine")).length);
    }
}
