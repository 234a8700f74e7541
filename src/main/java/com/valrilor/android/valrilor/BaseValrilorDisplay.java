/*
 * Holds the geometry (center point, width, height, rotation) and selection state shared by
 * displays, calls every registered observer's update after each setter, and converts the geometry
 * to and from a JSON object as a memento. Subclasses draw themselves and extend the memento by
 * calling these superclass methods first, then adding their own keys. Destroying marks the
 * display, tells observers once more, then drops them.
 */
package com.valrilor.android.valrilor;

import android.graphics.PointF;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.s4d.utils.Observer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base implementation of a ValrilorDisplay class.
 * Stores position, size, rotation and selection state and notifies observers on change.
 */
public abstract class BaseValrilorDisplay implements ValrilorDisplay {

    private static final String TAG = "BaseValrilorDisplay";

    private Valrilor valrilor;
    /**
     * Starts null until setPosition is called; getMemento reads its x and y, so a position must be
     * set before a memento is taken.
     */
    private PointF center;
    private float width;
    private float height;
    private float rotation;

    private boolean selected;

    /**
     * A HashSet inside a synchronized wrapper, so an observer added twice is held once and is
     * notified once per change.
     */
    private Set<Observer> observers = Collections.synchronizedSet(new HashSet<Observer>());

    private boolean destroyed = false;

    @Override
    public void setValrilor(Valrilor wg) {
        this.valrilor = wg;
    }

    @Override
    public PointF getPosition() {
        return center;
    }

    @Override
    public void setPosition(PointF center) {
        this.center = center;
        notifyObservers();
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public void setWidth(float w) {
        width = w;
        notifyObservers();
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setHeight(float h) {
        height = h;
        notifyObservers();
    }

    @Override
    public void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
        notifyObservers();
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(float r) {
        rotation = r;
        notifyObservers();
    }

    @Override
    public void setSelected(boolean s) {
        selected = s;
        notifyObservers();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public Object getMemento() {
        JsonObject displayJson = new JsonObject();

        displayJson.add("x", new JsonPrimitive(getPosition().x));
        displayJson.add("y", new JsonPrimitive(getPosition().y));
        displayJson.add("width", new JsonPrimitive(getWidth()));
        displayJson.add("height", new JsonPrimitive(getHeight()));
        displayJson.add("rotation", new JsonPrimitive(getRotation()));

        return displayJson;
    }

    @Override
    public void restoreFromMemento(Object mementoObj) {
        // Expects a JsonObject holding x, y, width, height and rotation, as built by getMemento;
        // restoring goes through the setters, so observers receive four updates.
        JsonObject displayJson = (JsonObject) mementoObj;

        setPosition(new PointF(displayJson.get("x").getAsFloat(), displayJson.get("y").getAsFloat()));
        setWidth(displayJson.get("width").getAsFloat());
        setHeight(displayJson.get("height").getAsFloat());
        setRotation(displayJson.get("rotation").getAsFloat());
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        // The flag is set before notifying so observers already see isDestroyed return true, and
        // the set is cleared afterwards so no later change reaches them.
        destroyed = true;
        notifyObservers();
        observers.clear();
    }

    @Override
    public void addObserver(Observer obs) {
        observers.add(obs);
    }

    @Override
    public void removeObserver(Observer obs) {
        observers.remove(obs);
    }

    @Override
    public void notifyObservers() {
        for (Observer obs : observers) {
            obs.update();
        }
    }

}
