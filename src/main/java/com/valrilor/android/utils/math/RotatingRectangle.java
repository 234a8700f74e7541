package com.valrilor.android.utils.math;

import android.graphics.PointF;

/**
 * A rectangle given by its center and four corners that can be turned about its center and moved;
 * its bounding size is the axis-aligned box around the turned corners.
 */
public class RotatingRectangle {

    private PointF center = new PointF();
    private PointF[] corners = new PointF[0];

    public void setPoints(PointF center, PointF p1, PointF p2, PointF p3, PointF p4) {
        this.center = center;
        this.corners = new PointF[] { p1, p2, p3, p4 };
    }

    /**
     * Turns every corner about the center, the same way ValrilorView.rotatePoint turns a touch.
     */
    public void rotateByRadians(float radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        for (PointF corner : corners) {
            float dx = corner.x - center.x;
            float dy = corner.y - center.y;
            corner.set((float) (cos * dx - sin * dy + center.x), (float) (sin * dx + cos * dy + center.y));
        }
    }

    /**
     * Moves the whole shape so that its center is at (x, y).
     */
    public void setPosition(float x, float y) {
        float dx = x - center.x;
        float dy = y - center.y;
        for (PointF corner : corners) {
            corner.offset(dx, dy);
        }
        center = new PointF(x, y);
    }

    public PointF getCenter() {
        return center;
    }

    public float getBoundingWidth() {
        return extent(true);
    }

    public float getBoundingHeight() {
        return extent(false);
    }

    private float extent(boolean horizontal) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (PointF corner : corners) {
            float value = horizontal ? corner.x : corner.y;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return max - min;
    }
}
