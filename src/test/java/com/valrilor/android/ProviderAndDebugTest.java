/*
 * Checks the image content provider through the app's ContentResolver and hosts each debug
 * fragment in a fresh activity. The provider test writes a bitmap to the external cache, reads its
 * row and its file back through a content URI, and confirms that an encoded ../ path is refused.
 * host adds a fragment and runs the transaction at once, so its view exists for the clicks that
 * follow.
 */
package com.valrilor.android;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrilor.android.fragments.TestJsonFragment_;
import com.valrilor.android.fragments.TestRenderFragment_;
import com.valrilor.android.providers.ValrilorImageProvider;
import com.valrilor.android.support.AppRobot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** The render provider and the two debug fragments. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAndDebugTest {

    @Test
    public void providerServesCachedRendersAndRefusesPathsOutsideTheCache() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bitmap render = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // The returned name is relative to the external cache directory and ends in .jpg.
        String name = ValrilorImageProvider.writeImageToCache(RuntimeEnvironment.getApplication(), render);
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        assertTrue(name.endsWith(".jpg") && cached.length() > 0);

        // The URI path is just the cached file name under the provider's authority.
        Uri uri = Uri.parse("content://" + ValrilorImageProvider.AUTHORITY + "/" + name);
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The query row gives the cached file's absolute path in the DATA column and a JPEG
            // MIME type.
            assertEquals(cached.getAbsolutePath(), row.getString(row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r")) {
            // Equal sizes show that the descriptor opened the cached file.
            assertEquals(cached.length(), file.getStatSize());
        }

        File outside = new File(RuntimeEnvironment.getApplication().getExternalCacheDir().getParentFile(), "secret.jpg");
        // A real file sits outside the cache, so the refusal cannot come only from a missing file.
        outside.createNewFile();
        try {
            // %2F is an encoded slash, so the path decodes to ../secret.jpg, one level above the
            // cache.
            resolver.openFileDescriptor(Uri.parse("content://" + ValrilorImageProvider.AUTHORITY + "/..%2Fsecret.jpg"), "r");
            fail("a path outside the cache was opened");
        } catch (FileNotFoundException expected) {
            // The provider must refuse with a FileNotFoundException whose message says the URI is
            // unsupported.
            assertTrue(expected.getMessage().contains("Unsupported uri"));
        }
    }

    private static Fragment host(AppRobot app, Fragment fragment) {
        app.activity.getSupportFragmentManager().beginTransaction().add(fragment, "debug").commit();
        // Runs the commit now instead of leaving it on the looper.
        app.activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    @Test
    public void debugFragmentsShowTheMementoAndTheRender() {
        AppRobot app = new AppRobot();
        app.insertText("Debug");
        Fragment json = host(app, new TestJsonFragment_());
        json.getView().findViewById(R.id.test_button).performClick();
        // The JSON fragment's button writes the model's memento text into its text view.
        assertEquals(app.valrilor().getMemento().toString(),
                ((TextView) json.getView().findViewById(R.id.test_json)).getText().toString());

        Fragment render = host(app, new TestRenderFragment_());
        render.getView().findViewById(R.id.render_button).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) render.getView().findViewById(R.id.test_render)).getDrawable()).getBitmap();
        // The render fragment shows a 615-pixel square bitmap, the same size the menu's save
        // writes.
        assertEquals(615, shown.getWidth());
        assertEquals(615, shown.getHeight());
    }
}
