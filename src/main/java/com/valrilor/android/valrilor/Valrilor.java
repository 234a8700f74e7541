/*
 * Holds a composition made of a background image and an ordered list of displays, tracks which
 * display is selected, and reports each change to registered listeners. Displays enter through the
 * create methods, which link each one back to this object through setValrilor before adding it to
 * the list and announcing it. destroyDisplay, selectDisplay and clear keep the selection pointing
 * at a listed display or at null. getMemento and restoreFromMemento turn the background path and
 * each display's own memento into JSON and back, choosing the display class by "displayType".
 * build flattens everything into a bitmap: background or white fill, then displays in list order,
 * then an optional full-size watermark.
 */
package com.valrilor.android.valrilor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valrilor.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Valrilor {

    private static final String TAG = "Valrilor";

    /**
     * ValrilorDisplay references
     */
    private List<ValrilorDisplay> displays;
    /**
     * Either null or a member of displays; only selectDisplay assigns it.
     */
    private ValrilorDisplay selectedDisplay;

    private Drawable background;
    /**
     * Path from the last setBackground(String) call, or empty; getMemento saves this path rather
     * than the decoded image.
     */
    private String backgroundFilePath = "";

    /**
     * When true, build draws the watermark resource stretched over the whole output, after the
     * displays.
     */
    public boolean isNeedForWatermark = true;

    /**
     * <p>
     * Set of listeners.
     * </p>
     */
    private Set<ValrilorListener> listeners;

    /**
     * Context of the Owner.
     */
    private Context context;

    public Valrilor(Context context) {
        this.context = context;
        // Being a set, a listener added twice is notified only once, and the order in which
        // listeners are called is unspecified.
        listeners = Collections.synchronizedSet(new HashSet<ValrilorListener>());
        displays = new ArrayList<ValrilorDisplay>();
    }

    public Drawable getBackground() {
        return background;
    }

    /**
     * Tries the path as an asset first and, if that throws IOException, as a file path. The path
     * is stored before loading, so a memento still records it even when both attempts fail. A null
     * or empty path clears the background without notifying listeners.
     */
    public void setBackground(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            this.backgroundFilePath = "";
            this.background = null;
            return;
        }

        this.backgroundFilePath = filePath;

        Bitmap background = null;

        try {
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(filePath);
            background = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();

            try {
                File fi = new File(filePath);
                InputStream is = new FileInputStream(fi);
                background = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        // A null bitmap here, from two failed reads or an undecodable stream, still notifies
        // listeners, and getBackground then returns null.
        setBackground(background);

    }

    protected void setBackground(Drawable background) {
        this.background = background;
        notifyBackgroundChanged();
    }

    protected void setBackground(Bitmap background) {
        // No bitmap means no background, so the white fill is drawn.
        setBackground(background == null ? null : new BitmapDrawable(context.getResources(), background));
    }

    /**
     * Unlike the empty-path case of setBackground(String), this always notifies listeners.
     */
    public void clearBackground() {
        this.backgroundFilePath = "";
        this.background = null;
        notifyBackgroundChanged();
    }

    /**
     * Every create method calls this before the display is listed or announced, so listeners only
     * see displays already linked to this object.
     */
    private void prepareDisplay(ValrilorDisplay display) {
        display.setValrilor(this);
    }

    public TextDisplay createTextDisplay(String initialText) {
        TextDisplay textDisplay = new TextDisplay();
        textDisplay.setText(initialText);
        prepareDisplay(textDisplay);
        displays.add(textDisplay);
        notifyDisplayAdded(textDisplay);
        return textDisplay;
    }

    /**
     * restoreFromMemento runs before setValrilor, so the display has no parent while it restores
     * its state.
     */
    private TextDisplay createTextDisplayFromJson(JsonObject json) {
        TextDisplay textDisplay = new TextDisplay();
        textDisplay.restoreFromMemento(json);
        prepareDisplay(textDisplay);
        displays.add(textDisplay);
        notifyDisplayAdded(textDisplay);
        return textDisplay;
    }

    public ImageDisplay createImageDisplay(
            String filePath,
            Drawable image
    ) {
        // The new display goes to the end of the list, so build draws it above all earlier
        // displays; it is not selected.
        ImageDisplay imageDisplay = new ImageDisplay(filePath);
        prepareDisplay(imageDisplay);
        displays.add(imageDisplay);
        notifyDisplayAdded(imageDisplay);
        return imageDisplay;
    }

    public ImageDisplay createImageDisplay(
            String filePath,
            Bitmap image
    ) {
        return createImageDisplay(
                filePath,
                new BitmapDrawable(context.getResources(), image)
        );
    }

    private ImageDisplay createImageDisplayFromJson(JsonObject displayJson) {
        ImageDisplay imageDisplay = new ImageDisplay();
        imageDisplay.restoreFromMemento(displayJson);
        prepareDisplay(imageDisplay);
        displays.add(imageDisplay);
        notifyDisplayAdded(imageDisplay);
        return imageDisplay;
    }

    /**
     * Destroys a display and removes it from {@link #displays} list.
     * <p>
     * Calls {@link ValrilorDisplay#destroy()} and takes additional actions
     * to restore consistency of the selection state.
     * </p>
     */
    public void destroyDisplay(ValrilorDisplay display) {
        Log.d(TAG, "destroyDisplay()");
        // Removal, destroy and reselection happen only for a listed display. If it was selected,
        // the first remaining display takes the selection, or the selection becomes null when none
        // are left. onDisplayRemoved is sent in every case, after any onSelectionChange.
        if (displays.indexOf(display) >= 0) {
            displays.remove(display);
            display.destroy();
            if (selectedDisplay == display) {
                if (displays.size() > 0) {
                    Log.d(TAG, "Selecting new display");
                    selectDisplay(displays.get(0));
                } else {
                    Log.d(TAG, "Undoing selection");
                    selectDisplay(null);
                }
            }
        }
        notifyDisplayRemoved(display);
    }

    /**
     * Gets selected display, possibly <code>null</code>.
     */
    public ValrilorDisplay getSelectedDisplay() {
        return selectedDisplay;
    }

    /**
     * Sets or unsets selected display.
     */
    public void selectDisplay(ValrilorDisplay display) {
        // Deselect all displays to avoid possible sync problems
        for (int i = 0; i < displays.size(); i++) {
            displays.get(i).setSelected(false);
        }

        // Throw old display out before trying to add a new one
        selectedDisplay = null;

        // A null or unlisted argument leaves the selection null, which is how callers deselect.
        // Listeners get onSelectionChange on every call, even when the selection did not change.
        if (displays.indexOf(display) >= 0) {
            selectedDisplay = display;
            display.setSelected(true);
        }

        for (ValrilorListener listener : listeners) {
            listener.onSelectionChange(selectedDisplay);
        }
    }

    public List<ValrilorDisplay> getAllDisplays() {
        // Returns the list itself, whose order is the drawing order used by build and the order
        // saved by getMemento.
        return displays;
    }

    /**
     * Builds and returns memento object.
     * @return JsonObject memento.
     */
    public Object getMemento() {
        // Create JSON representation
        JsonObject valrilorJson = new JsonObject();

        // Store properties, beginning with background.
        // Keys are hardcoded and must match those in restoreFromMemento()
        valrilorJson.add("background", new JsonPrimitive(backgroundFilePath));

        // Store displays
        JsonArray displayArray = new JsonArray();
        for (ValrilorDisplay display : displays)
        {
            // Cast to JsonObject is OK since getMemento() should always return one.
            JsonObject displayMemento = (JsonObject)display.getMemento();
            // Array order follows list order, so restoring recreates displays in the same stacking
            // order.
            displayArray.add(displayMemento);
        }
        valrilorJson.add("displays", displayArray);
        return valrilorJson;
    }

    /**
     * Restores state from memento.
     */
    public void restoreFromMemento(Object memento) {
        // Expects the "background" and "displays" keys written by getMemento; with Gson, a missing
        // key makes get return null and the following call throw NullPointerException. Existing
        // displays are kept, and restored ones are appended after them, each announced through
        // onDisplayAdded. Entries whose displayType is neither value are skipped.
        JsonObject jsonMemento = (JsonObject)memento;

        // Restore background bitmap
        setBackground(jsonMemento.get("background").getAsString());

        // Restore displays
        JsonArray displays = jsonMemento.get("displays").getAsJsonArray();
        for (int i = 0; i < displays.size(); i++)
        {
            JsonObject display = displays.get(i).getAsJsonObject();

            // Create a display based on stored type information
            if (display.get("displayType").getAsString().equals("textDisplay"))
            {
                createTextDisplayFromJson(display);
            }
            else if (display.get("displayType").getAsString().equals("imageDisplay"))
            {
                createImageDisplayFromJson(display);
            }
        }
    }

    /**
     * Returns serialized memento string.
     */
    public String getSerializedMemento() {
        // JsonObject.toString gives compact JSON text that restoreFromSerializedMemento can parse
        // back.
        return getMemento().toString();
    }

    /**
     * Restores state from serialized memento string.
     */
    public void restoreFromSerializedMemento(String memento) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(memento);
        // Malformed text makes parse throw JsonSyntaxException, and valid JSON that is not an
        // object makes getAsJsonObject throw IllegalStateException.
        restoreFromMemento(json.getAsJsonObject());
    }

    public Object buildTemplate() {
        return null;
    }

    public void loadTemplate(Object template) {
    }

    /**
     * Sends no onDisplayRemoved; the emptied selection and the background change are notified.
     */
    public void clear() {
        // Displays are destroyed before the list is emptied, so the following selectDisplay(null)
        // has nothing to deselect and only announces a null selection.
        for (ValrilorDisplay display : displays)
            display.destroy();
        displays.clear();
        selectDisplay(null);
        clearBackground();
    }

    public Bitmap build(Context context, int width, int height) {
        // For example, build(ctx, 800, 600) returns an 800 by 600 ARGB bitmap, and the background
        // drawable is stretched to those bounds whatever its own aspect ratio.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        if (this.background != null) {

            this.background.setBounds(0, 0, width, height);
            this.background.draw(canvas);

        } else {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // The canvas wraps the new bitmap, so its size equals width and height and the fill
            // covers the whole image.
            canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
        }

        for (ValrilorDisplay display : displays)
            display.render(context, canvas);

        if ( isNeedForWatermark ) {

            Bitmap originalWatermarkBitmap = ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.watermark_valrilor)).getBitmap();

            // Scaled to exactly width by height, for example 800 by 600, and drawn at the origin,
            // so the watermark covers the whole image on top of every display.
            Bitmap wmImg = Bitmap.createScaledBitmap(originalWatermarkBitmap, width, height, true);

            canvas.drawBitmap(wmImg, 0, 0, new Paint());
        }

        return result;
    }

    /*
    * Listener-related
    * */

    public void addListener(ValrilorListener l) {
        listeners.add(l);
    }

    public void removeListener(ValrilorListener l) {
        listeners.remove(l);
    }

    public void notifyBackgroundChanged() {
        // Listeners run synchronously on the calling thread, inside the call that changed the
        // state.
        for (ValrilorListener listener : listeners)
        {
            listener.onBackgroundChange();
        }
    }

    public void notifyDisplayAdded(ValrilorDisplay display) {
        for (ValrilorListener listener : listeners)
        {
            listener.onDisplayAdded(display);
        }
    }

    public void notifyDisplayRemoved(ValrilorDisplay display) {
        for (ValrilorListener listener : listeners)
        {
            listener.onDisplayRemoved(display);
        }
    }

    /**
     * Each callback is invoked from the mutating method itself; onSelectionChange may be called
     * with null when nothing is selected.
     */
    public interface ValrilorListener {

        public void onBackgroundChange();
        public void onDisplayAdded(ValrilorDisplay display);
        public void onDisplayRemoved(ValrilorDisplay display);
        public void onSelectionChange(ValrilorDisplay display);

    }

}
