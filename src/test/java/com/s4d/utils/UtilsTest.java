/*
 * Robolectric tests covering a local-folder image adapter and a grid over it, an assets image
 * adapter, the asynchronous stream writer's status, progress and observers, extension parsing and
 * square measuring. Each test builds its own files under the app's cache dir or reads bundled
 * assets. Where results arrive asynchronously, tests wait on a condition with AppRobot.waitFor
 * instead of asserting at once.
 */
package com.s4d.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.s4d.utils.Observer;
import com.s4d.utils.adapters.AssetsImageAdapter;
import com.s4d.utils.adapters.LocalImageAdapter;
import com.s4d.utils.files.AsyncDataWriterWithStatus;
import com.s4d.utils.files.DirectoryMonitor;
import com.s4d.utils.files.FileHelper;
import com.s4d.utils.files.TransferStatus;
import com.s4d.utils.views.SquareFrameLayout;
import com.valrilor.android.support.AppRobot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The com.s4d.utils library as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Robolectric's application context, used for the cache dir, assets and new views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so the ImageLoader singleton already has a default configuration
     * when test code first reaches it.
     */
    @Before
    public void startImageLoader() {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    @Test
    public void localImageAdapterRelistsImagesWhenTheFolderChanges() throws Exception {
        // The folder may already exist from an earlier run, so mkdirs' result is ignored.
        File dir = new File(context.getCacheDir(), "pictures");
        dir.mkdirs();
        new File(dir, "first.png").createNewFile();
        // A non-image file: the count of 1 below expects the adapter to list only images.
        new File(dir, "notes.txt").createNewFile();
        final LocalImageAdapter adapter = new LocalImageAdapter(context, dir);
        assertEquals(1, adapter.getCount());
        // Null convertView and parent, so the adapter must build a fresh ImageView on its own.
        assertTrue(adapter.getView(0, null, null) instanceof ImageView);

        // Upper-case extension: reaching a count of 2 expects the image check to ignore case.
        final File second = new File(dir, "SECOND.JPG");
        second.createNewFile();
        // Folder changes reach the adapter asynchronously, so the test waits for each count.
        AppRobot.waitFor(() -> adapter.getCount() == 2);
        new File(dir, "first.png").delete();
        AppRobot.waitFor(() -> adapter.getCount() == 1);
        // After first.png is deleted, the one remaining item is the new file itself.
        assertEquals(second, adapter.getItem(0));
    }

    /**
     * Files.copy fails if the target already exists, so every call must name a new file.
     */
    private static void copyAsset(Context context, String asset, File to) throws Exception {
        try (InputStream in = context.getAssets().open(asset)) {
            Files.copy(in, to.toPath());
        }
    }

    @Test
    public void gridOverLocalImagesShowsThemAndGainsACellWhenOneIsCopiedIn() throws Exception {
        File dir = new File(context.getCacheDir(), "grid");
        dir.mkdirs();
        copyAsset(context, "stickers/sun.png", new File(dir, "sun.png"));
        // A set-up activity gives the grid a window, so it lays out and creates cells.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GridView grid = new GridView(activity);
        activity.setContentView(grid);
        LocalImageAdapter adapter = new LocalImageAdapter(activity, dir);
        grid.setAdapter(adapter);
        // Waits until the single cell exists and its image has actually been loaded into it.
        AppRobot.waitFor(() -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0)).getDrawable() != null);
        copyAsset(context, "stickers/block.png", new File(dir, "block.png"));
        AppRobot.waitFor(() -> grid.getChildCount() == 2);

        // A file event on another thread changes what the grid counts only on the main thread.
        copyAsset(context, "stickers/sun.png", new File(dir, "third.png"));
        // Joined before the assertion, so the event has certainly fired; the count still being 2
        // means the adapter applied it later, on the main thread.
        Thread event = new Thread(() -> DirectoryMonitor.getMonitor(dir).notifyObservers());
        event.start();
        event.join();
        assertEquals(2, adapter.getCount());
        // Once the main looper runs the deferred update, the grid shows three cells.
        AppRobot.waitFor(() -> grid.getChildCount() == 3);

        // After destroy the adapter must ignore folder events: fourth.png is added and announced,
        // yet once pending work settles the count is still 3.
        adapter.destroy();
        copyAsset(context, "stickers/sun.png", new File(dir, "fourth.png"));
        DirectoryMonitor.getMonitor(dir).notifyObservers();
        AppRobot.settle();
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void writerLetsObserversLeaveWhileNotifyingAndFailsAShortStream() throws Exception {
        final CountDownLatch go = new CountDownLatch(1);
        // A 10-byte stream whose every read blocks until the latch opens, so both observers are
        // registered and the writer started before any data moves.
        InputStream shortStream = new FilterInputStream(new ByteArrayInputStream(new byte[10])) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(b, off, len);
            }
        };
        // Told to expect 20 bytes while the stream holds only 10, so the transfer has to end
        // FAILED.
        final AsyncDataWriterWithStatus writer = new AsyncDataWriterWithStatus(shortStream, new ByteArrayOutputStream(), 20);
        for (int i = 0; i < 2; i++) {
            // Each observer removes itself while being notified; two of them check that the writer
            // copes with its observer list changing during a notification.
            writer.addObserver(new Observer() {
                @Override
                public void update() {
                    writer.removeObserver(this);
                }
            });
        }
        writer.start();
        go.countDown();
        // Waits until the writer leaves WRITING, then checks it ended FAILED and not COMPLETE.
        AppRobot.waitFor(() -> writer.getStatus() != TransferStatus.WRITING);
        assertEquals(TransferStatus.FAILED, writer.getStatus());
    }

    @Test
    public void dataWriterCopiesWithProgressOrStopsWhenCancelled() throws Exception {
        // 10 KiB plus 7 bytes: ten whole 1024-byte chunks and a 7-byte tail.
        byte[] data = new byte[10 * 1024 + 7];
        Arrays.fill(data, (byte) 42);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        final AsyncDataWriterWithStatus writer = new AsyncDataWriterWithStatus(new ByteArrayInputStream(data), copy, data.length);
        // A one-element array lets the lambda store a value; -1 means no positive progress seen
        // yet.
        final float[] firstProgress = { -1 };
        writer.addObserver(() -> {
            if (firstProgress[0] < 0 && writer.getProgress() > 0) {
                firstProgress[0] = writer.getProgress();
            }
        });
        assertEquals(TransferStatus.READY, writer.getStatus());
        writer.start();
        AppRobot.waitFor(() -> writer.getStatus() == TransferStatus.COMPLETE);
        // The first positive progress is one 1024-byte chunk over the total, 1024/10247 ≈ 0.0999,
        // so the writer is expected to copy in 1024-byte steps and notify after each.
        assertEquals(1024f / data.length, firstProgress[0], 0.0001f);
        assertEquals(1f, writer.getProgress(), 0f);
        assertArrayEquals(data, copy.toByteArray());

        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        final AsyncDataWriterWithStatus cancelled = new AsyncDataWriterWithStatus(new ByteArrayInputStream(data), partial, data.length);
        // Stops from inside the first notification that shows progress; exactly 1024 bytes in the
        // output means stop takes effect before the next chunk is written.
        cancelled.addObserver(() -> {
            if (cancelled.getProgress() > 0) {
                cancelled.stop();
            }
        });
        cancelled.start();
        AppRobot.waitFor(() -> cancelled.getStatus() == TransferStatus.CANCELLED);
        assertEquals(1024, partial.size());
    }

    @Test
    public void extensionIsTheTextAfterTheLastDot() {
        // Case is kept and only the text after the last dot counts, so archive.tar.gz gives gz.
        assertEquals("JPG", FileHelper.getExtension("photo.JPG"));
        assertEquals("gz", FileHelper.getExtension(new File("/tmp/archive.tar.gz")));
        // No dot at all, or a dot only at the very start as in .x, gives null.
        assertNull(FileHelper.getExtension("README"));
        assertNull(FileHelper.getExtension(new File(".x")));
    }

    @Test
    public void assetsImageAdapterListsAFolderAndShowsItsImages() {
        AssetsImageAdapter adapter = new AssetsImageAdapter(context, "stickers");
        // The stickers folder holds two assets; getItem returns the asset path, folder prefix plus
        // image name.
        assertEquals(2, adapter.getCount());
        assertEquals("stickers/" + adapter.getImageName(1), adapter.getItem(1));
        // Strip of page 8; the child indexes reach the image inside the second item of its first
        // child.
        ViewGroup strip = (ViewGroup) new AppRobot().pageView(8, com.valrilor.android.R.id.hlist);
        final ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(1)).getChildAt(0);
        AppRobot.waitFor(() -> image.getDrawable() != null);
        // A missing asset folder gives an empty adapter, not an error.
        assertEquals(0, new AssetsImageAdapter(context, "no_such_folder").getCount());
    }

    @Test
    public void squareFrameLayoutTakesTheSmallerSide() {
        SquareFrameLayout square = new SquareFrameLayout(context);
        // Width exactly 200, height at most 120: both sides come out exactly 120, the smaller one.
        square.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.AT_MOST));
        assertEquals(120, square.getMeasuredWidth());
        assertEquals(120, square.getMeasuredHeight());
        // With the width unspecified, only the exact height of 80 bounds the square, so the width
        // is 80 too.
        square.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(80, square.getMeasuredWidth());
    }

    @Test
    public void squareFrameLayoutFillsAMatchParentChild() {
        SquareFrameLayout square = new SquareFrameLayout(context);
        View child = new View(context);
        // A match-parent child is measured against the squared size, so it also gets 120 by 120.
        square.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        square.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.AT_MOST));
        assertEquals(120, child.getMeasuredWidth());
        assertEquals(120, child.getMeasuredHeight());
    }
}
