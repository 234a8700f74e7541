package com.valrilor.android.valrilor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.s4d.utils.Observable;

/**
 * Valrilor dispatches restore on the memento's "displayType" value ("textDisplay" or
 * "imageDisplay") and renders displays in list order.
 */
public interface ValrilorDisplay extends Observable {

    public float getRotation();
    public PointF getPosition();
    public float getWidth();
    public float getHeight();
    public boolean isSelected();
    public boolean isDestroyed();

    /**
     * Rotation is in radians.
     */
    public void setRotation(float radians);
    public void setPosition(PointF position);
    public void setWidth(float width);
    public void setHeight(float height);
    public void setDimensions(float width, float height);
    /**
     * Driven by Valrilor.selectDisplay, which clears the flag on every display before setting it
     * on one.
     */
    public void setSelected(boolean selected);

    /**
     * Destroys the display, leaving it in undefined state.
     */
    public void destroy();

    /**
     * Builds and returns memento object which corresponds to the display state.
     * @return Object, actually JsonObject but we don't want to urge other implementations to use it.
     */
    public Object getMemento();

    /**
     * Restores state from memento.
     * @param memento Object, actually JsonObject but we don't want to urge other implementations to use it.
     */
    public void restoreFromMemento(Object memento);

    /**
     * Set parent valrilor for the display.
     * @param valrilor Valrilor For the display to associate with.
     */
    public void setValrilor(Valrilor valrilor);

    /**
     * <p>Draws the display on the given canvas.</p>
     * @param context Context of the current Activity.
     * @param canvas Canvas to render display on.
     */
    public void render(Context context, Canvas canvas);

}
