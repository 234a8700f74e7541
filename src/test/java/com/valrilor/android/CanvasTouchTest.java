/*
 * Drives the canvas with synthetic touch sequences against one text display that is inserted fresh
 * before each test, then checks the shared model and the canvas's child views. Each helper builds
 * on touch, which sends one event and drains the main looper so posted work finishes before the
 * next event or assertion. drag and tap combine touch into down, move and up sequences. corner
 * works out handle positions from the child view's layout, so no test hard-codes pixels.
 */
package com.valrilor.android;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valrilor.android.activities.MainActivity_;
import com.valrilor.android.support.AppRobot;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.views.ValrilorDisplayView;
import com.valrilor.android.views.ValrilorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Touches on the canvas: select, deselect, move, rotate, scale, delete and word taps. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTouchTest {

    private AppRobot app;
    private ValrilorView canvas;
    private TextDisplay text;

    @Before
    public void start() {
        app = new AppRobot();
        canvas = (ValrilorView) app.activity.findViewById(R.id.render_area);
        app.insertText("Hello world");
        // The new text is still selected right after insertion, so this is the model object that
        // later assertSame checks compare against.
        text = (TextDisplay) app.valrilor().getSelectedDisplay();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the trailing 0 is the meta state; the event
        // is recycled after dispatch, so nothing may keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
        // Draining the main looper here lets handlers posted by the view run before the next event
        // or assertion.
        ShadowLooper.idleMainLooper();
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // One midpoint move comes before the final one, so the view sees an intermediate position:
        // dragging from (100,100) to (140,80) passes through (120,90).
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Where a corner of the text's content sits on the canvas: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    private PointF corner(int which) {
        ValrilorDisplayView view = (ValrilorDisplayView) canvas.getChildAt(0);
        float half = view.getButtonOffset();
        // The content is centred in the view, so its left edge is the view's left plus half the
        // slack between view width and content width, and corners 1 and 2 add the content width;
        // for example left 10, width 300 and content 200 give x 60 for corner 0 and 260 for corner
        // 1, and y works the same way with corners 2 and 3 adding the height.
        float x = view.getLeft() + (view.getWidth() - view.getContentWidth()) / 2f + (which == 1 || which == 2 ? view.getContentWidth() : 0);
        float y = view.getTop() + (view.getHeight() - view.getContentHeight()) / 2f + (which >= 2 ? view.getContentHeight() : 0);
        assertTrue(half > 0);
        return new PointF(x, y);
    }

    @Test
    public void tapSelectsAndTapOutsideDeselects() {
        float cx = canvas.getWidth() / 2f;
        // A tap at 95% of the height is meant to miss the centred text and land on empty canvas,
        // which clears the selection.
        tap(cx, canvas.getHeight() * 0.95f);
        assertNull(app.valrilor().getSelectedDisplay());
        assertFalse(text.isSelected());
        tap(cx, canvas.getHeight() / 2f);
        assertSame(text, app.valrilor().getSelectedDisplay());
    }

    @Test
    public void dragMovesTheText() {
        float w = canvas.getWidth();
        // Both coordinates are given in units of the canvas width, so ending at (0.7w, 0.4w)
        // should leave the model position at (0.7, 0.4).
        drag(w / 2, w / 2, w * 0.7f, w * 0.4f);
        assertEquals(0.7f, text.getPosition().x, 0.01f);
        assertEquals(0.4f, text.getPosition().y, 0.01f);
        View child = canvas.getChildAt(0);
        // The child view's horizontal centre must follow the text to 0.7w, within 2 pixels.
        assertEquals(w * 0.7f, child.getLeft() + child.getWidth() / 2f, 2f);
    }

    @Test
    public void handlesRotateScaleAndDelete() {
        float w = canvas.getWidth(), h = canvas.getHeight();
        // Touches come in the canvas's own coordinates wherever it sits in its parent.
        canvas.setTranslationY(h * 0.2f);
        PointF rotate = corner(3);
        drag(rotate.x, rotate.y, w / 2, rotate.y + w * 0.3f);
        // The expected turn is the change in the pointer's angle about the canvas centre, in
        // fractions of the canvas size; the end point has an x offset of 0, so its angle is
        // atan2(dy, 0), which is pi/2 when it lies below the centre, and the model rotation is
        // expected to be the negative of the difference.
        double turned = Math.atan2((rotate.y + w * 0.3f) / h - 0.5, 0) - Math.atan2(rotate.y / h - 0.5, rotate.x / w - 0.5);
        assertEquals(-turned, text.getRotation(), 0.01);

        // Rotation goes back to 0 and the layout settles, so corner() again matches the unrotated
        // content before the scale handle is used.
        text.setRotation(0);
        AppRobot.settle();
        float width = text.getWidth();
        PointF scale = corner(2);
        // Dragging the bottom-right handle left by 0.2w should shrink the model width by 0.2,
        // within 0.02.
        drag(scale.x, scale.y, scale.x - w * 0.2f, scale.y);
        assertEquals(width - 0.2f, text.getWidth(), 0.02f);

        PointF delete = corner(1);
        // Only a down event is sent on the top-right handle, and deletion is asserted straight
        // after it.
        touch(MotionEvent.ACTION_DOWN, delete.x, delete.y);
        assertTrue(text.isDestroyed());
        assertTrue(app.valrilor().getAllDisplays().isEmpty());
        assertEquals(0, canvas.getChildCount());
    }

    @Test
    public void newScreenShowsTheDisplaysAlreadyMadeAndKeepsTheSelection() {
        // Clearing the selection first makes the next insert add a second display instead of
        // editing the first.
        app.valrilor().selectDisplay(null);
        app.insertText("Second");
        app.valrilor().selectDisplay(text);
        // A second activity reads the same app-wide model, so it should lay out one child per
        // existing display and leave the selection alone.
        MainActivity_ again = Robolectric.buildActivity(MainActivity_.class).setup().get();
        AppRobot.settle();
        assertEquals(2, ((ValrilorView) again.findViewById(R.id.render_area)).getChildCount());
        assertSame(text, app.valrilor().getSelectedDisplay());
    }

    @Test
    public void displayViewBoundsFollowPositionSizeAndRotation() {
        View child = canvas.getChildAt(0);
        int size = canvas.getWidth();
        // The initial box is 0.8 and 0.25 of the canvas size, each plus a fixed 100 pixels.
        float boxWidth = 0.8f * size + 100, boxHeight = 0.25f * size + 100;
        assertBounds(child, size * 0.5f, size * 0.5f, boxWidth, boxHeight);

        text.setPosition(new PointF(0.25f, 0.75f));
        text.setRotation((float) (Math.PI / 2));
        AppRobot.settle();
        // A quarter turn swaps the box's width and height about the new centre.
        assertBounds(child, size * 0.25f, size * 0.75f, boxHeight, boxWidth);

        text.setRotation((float) (Math.PI / 4));
        AppRobot.settle();
        // At 45 degrees the bounding box of a w by h rectangle is (w + h) / sqrt(2) on each side,
        // because sin and cos are both 1/sqrt(2).
        float diagonal = (float) ((boxWidth + boxHeight) / Math.sqrt(2));
        assertBounds(child, size * 0.25f, size * 0.75f, diagonal, diagonal);
    }

    private static void assertBounds(View child, float centerX, float centerY, float width, float height) {
        // Centre and size are compared within 2 pixels to allow for rounding to integer layout.
        assertEquals(centerX - width / 2, child.getLeft(), 2f);
        assertEquals(centerY - height / 2, child.getTop(), 2f);
        assertEquals(width, child.getWidth(), 2f);
        assertEquals(height, child.getHeight(), 2f);
    }

    @Test
    public void wordTapTogglesHighlightAndQuickSecondTapTheShadow() throws Exception {
        PointF topLeft = corner(0);
        // Two pixels inside the content's top-left corner is meant to hit the first word.
        float x = topLeft.x + 2, y = topLeft.y + 2;
        tap(x, y);
        assertEquals(1L, text.getHighlights());
        assertEquals(0L, text.getShadows());
        // The pause keeps the first tap apart from the next pair; after the two back-to-back taps
        // the highlight count is still 1 and one shadow has been added.
        Thread.sleep(300);
        tap(x, y);
        tap(x, y);
        assertEquals(1L, text.getHighlights());
        assertEquals(1L, text.getShadows());
    }
}
