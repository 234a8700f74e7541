/*
 * Keeps text with its styling (size, colors, typeface, line spacing, alignment) and two 64-bit
 * masks marking which words, counted by whitespace-separated position, are highlighted or
 * shadowed, and draws it onto a canvas. Most setters notify observers through the base class; the
 * shadow blur and offset setters do not. render turns the screen-fraction geometry into pixels,
 * wraps each marked word in a HighlightAndShadowSpan, lays the text out with a StaticLayout and
 * draws it centered and rotated about the display's position. getMemento and restoreFromMemento
 * extend the base JSON with every styling field and both masks.
 */
package com.valrilor.android.valrilor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextDisplay is a type of ValrilorDisplay that shows text on the screen. It can
 * also perform word highlighting.
 */
public class TextDisplay extends BaseValrilorDisplay {

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private static final String TAG = "TextDisplay";


    private String text = "";
    private long highlightedWords = 0;
    private long shadowWords = 0;
    /**
     * Text size multiplies one fifth of the canvas width; the default 0.5 on a 1000 px wide canvas
     * gives 100 px text.
     */
    private float textSize = 0.5f;
    private int textColor = Color.BLACK;
    private int highlightColor = Color.GREEN;
    private int shadowColor = Color.BLACK;
    /**
     * Blur and offset are fractions of the display's projected width, not of the canvas; render
     * converts them to whole pixels.
     */
    private float shadowBlurPercent = 0.015f;
    private float shadowOffsetPercent = 0.01f;
    private String typefacePath;
    private float lineSpacing = 1.0f;
    private Alignment alignment = Alignment.LEFT;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        notifyObservers();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        notifyObservers();
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
        notifyObservers();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        notifyObservers();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        // Negative sizes are clamped to zero, so a restored size of -2 becomes 0.
        this.textSize = (textSize >= 0) ? textSize : 0;
        notifyObservers();
    }


    public long getHighlights() {
        return highlightedWords;
    }

    public void highlightWord(int indexOfWord) {
        // Sets bit indexOfWord of the mask; word 3 turns 0 into 8. Java uses only the low six bits
        // of a long shift count, so index 64 addresses the same bit as index 0.
        this.highlightedWords = this.highlightedWords | (1L << indexOfWord);
        notifyObservers();
    }

    public void unhighlightWord(int indexOfWord) {
        // Clears only that word's bit and leaves other highlighted words as they are; clearing a
        // bit that is already off changes nothing.
        this.highlightedWords = this.highlightedWords & ~(1L << indexOfWord);
        notifyObservers();
    }

    public void toggleWordHighlight(int indexOfWord) {
        Log.i(TAG, "Highlighted words: " + highlightedWords);
        // A zero result means the word is not highlighted yet, so the call switches it on,
        // otherwise off; observers are notified by the chosen method and again below.
        if ((highlightedWords & (1L << indexOfWord)) == 0) {
            Log.i(TAG, "Highlighting word: " + indexOfWord);
            highlightWord(indexOfWord);
        } else {
            Log.i(TAG, "UNhighlighting word: " + indexOfWord);
            unhighlightWord(indexOfWord);
        }
        notifyObservers();
    }

    public void clearHighlights() {
        this.highlightedWords = 0;
        notifyObservers();
    }

    protected void setHighlights(long wordIndexes) {
        this.highlightedWords = wordIndexes;
        notifyObservers();
    }


    public long getShadows() {
        return shadowWords;
    }

    public void shadowWord(int indexOfWord) {
        // Shadow bits use the same word indexes as highlight bits, so one word can have both, and
        // render then gives it a single span carrying both effects.
        this.shadowWords = this.shadowWords | (1L << indexOfWord);
        notifyObservers();
    }

    public void unshadowWord(int indexOfWord) {
        this.shadowWords = this.shadowWords & ~(1L << indexOfWord);
        notifyObservers();
    }

    public void toggleWordShadow(int indexOfWord) {
        Log.i(TAG, "Shadow words: " + shadowWords);
        if ((shadowWords & (1L << indexOfWord)) == 0) {
            Log.i(TAG, "Shadowing word: " + indexOfWord);
            shadowWord(indexOfWord);
        } else {
            Log.i(TAG, "UNshadowing word: " + indexOfWord);
            unshadowWord(indexOfWord);
        }
        notifyObservers();
    }


    public float getShadowBlurPercent() {
        return shadowBlurPercent;
    }

    public void setShadowBlurPercent(float blurPercent) {
        // Unlike most setters this one does not notify observers.
        this.shadowBlurPercent = blurPercent;
    }

    public float getShadowOffsetPercent() {
        return shadowOffsetPercent;
    }

    public void setShadowOffsetPercent(float shadowOffsetPercent) {
        this.shadowOffsetPercent = shadowOffsetPercent;
    }

    public void clearShadows() {
        this.shadowWords = 0;
        notifyObservers();
    }

    protected void setShadows(long wordIndexes) {
        this.shadowWords = wordIndexes;
        notifyObservers();
    }

    /**
     * Returns the text size appropriate for drawing on a surface with
     * {@code actualBaseTextSize} as the base text size.
     * @param actualBaseTextSize the base text size, in pixels
     * @return the text size, in pixels.
     */
    public int getProjectedTextSize(int actualBaseTextSize) {
        // The integer division happens before scaling: a base of 100 gives 100/5 = 20 and size 0.5
        // returns 10, while a base of 7 gives 7/5 = 1, so size 0.5 returns 0.
        return (int)(getTextSize() * (actualBaseTextSize/5));
    }

    public String getTypeface() {
        return typefacePath;
    }

    public void setTypeface(String typefacePath) {
        // An empty path is stored as null, so render draws with the default typeface; getMemento
        // writes null back as the empty string, keeping the round trip stable.
        this.typefacePath = ("".equals(typefacePath)) ? null : typefacePath;
        notifyObservers();
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
        notifyObservers();
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        notifyObservers();
    }


    @Override
    public void render(Context ctx, Canvas canvas) {
        // height and width object space units are percent of screen, we need to work
        // in projected pixels
        int projectedWidth = (int)(canvas.getWidth() * getWidth());
        // Width and height are fractions of the canvas; width 0.5 on a 1080 px wide canvas gives
        // 540 px.
        int projectedHeight = (int)(canvas.getHeight() * getHeight());

        int projectedCenterX = (int)(canvas.getWidth() * getPosition().x);
        int projectedCenterY = (int)(canvas.getHeight() * getPosition().y);

        Alignment alignment = getAlignment();
        // LEFT keeps ALIGN_NORMAL; RIGHT maps to ALIGN_OPPOSITE, which is the right edge for
        // left-to-right text.
        Layout.Alignment textLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;

        if (alignment == Alignment.CENTER) {
            textLayoutAlignment = Layout.Alignment.ALIGN_CENTER;
        } else if (alignment == Alignment.RIGHT) {
            textLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }

        // only load a custom typeface when one is set
        Typeface textFont = Typeface.DEFAULT;

        // The typeface is loaded from the app's assets on every render while a path is set.
        if ((typefacePath != null) && (typefacePath.length() > 0)) {
            Log.i(TAG, "Typeface Path: " + typefacePath);
            textFont = Typeface.createFromAsset(ctx.getAssets(), typefacePath);
        }

        // for every word that is highlighted and/or shadowed, we add a span
        long highlights = getHighlights();
        long shadows = getShadows();
        Spannable textWithHighlightsAndShadows = new SpannableString(getText());
        // Words are maximal runs of non-whitespace, so in "a  b,c d" the matches are "a", "b,c"
        // and "d", indexed 0, 1 and 2 to line up with bits of the masks.
        Pattern wordPattern = Pattern.compile("(\\S+)");
        Matcher matcher = wordPattern.matcher(getText());
        int i = 0;

        // TODO: use dp units instead of px!!
        int blur = (int)(getShadowBlurPercent() * projectedWidth);
        // With the defaults 0.015 and 0.01 and an 800 px projected width, blur is 12 px and the
        // shadow drops 8 px.
        int offset = (int)(getShadowOffsetPercent() * projectedWidth);


        while (matcher.find()) {

            // a single span carries both the highlight and the shadow of a word
            if (((1L << i) & highlights) != 0 && ((1L << i) & shadows) != 0) {
                HighlightAndShadowSpan span = new HighlightAndShadowSpan(getHighlightColor(), getShadowColor(), blur, offset);
                textWithHighlightsAndShadows.setSpan(
                        span,
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (((1L << i) & highlights) != 0) {
                HighlightAndShadowSpan span = new HighlightAndShadowSpan(getHighlightColor(), 0, blur, offset);
                textWithHighlightsAndShadows.setSpan(
                        span,
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (((1L << i) & shadows) != 0) {
                HighlightAndShadowSpan span = new HighlightAndShadowSpan(0, getShadowColor(), blur, offset);
                textWithHighlightsAndShadows.setSpan(
                        span,
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i++;
        }


        TextPaint textPaint = new TextPaint();
        textPaint.setColor(getTextColor());
        // Float division here, so a 1000 px canvas with size 0.5 gives 100 px, which can differ
        // from getProjectedTextSize's integer result.
        textPaint.setTextSize(getTextSize() * (canvas.getWidth() / 5.0f));
        textPaint.setTypeface(textFont);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);

        // Wraps the spanned text to the projected width, with lineSpacing as the line-height
        // multiplier and no added spacing; the layout's height comes from the text, not from the
        // display's height.
        StaticLayout textLayout = new StaticLayout(
                textWithHighlightsAndShadows,
                textPaint,
                projectedWidth,
                textLayoutAlignment,
                getLineSpacing(),
                0.0f,
                false);

        // Saving before the transforms lets restore undo the translate and rotate, so later
        // drawing on this canvas uses its prior coordinates.
        canvas.save();

        // move to the correct position
        canvas.translate(projectedCenterX, projectedCenterY);
        // rotate
        canvas.rotate((float)Math.toDegrees(-getRotation()), 0, 0);
        // and move left by 1/2 width and up by 1/2 height
        canvas.translate(-textLayout.getWidth() / 2, -projectedHeight/2);

        textLayout.draw(canvas);

        canvas.restore();
    }

    @Override
    public Object getMemento() {
        JsonObject displayJson = (JsonObject) super.getMemento();

        // The displayType "textDisplay" marks the object's kind, as ImageDisplay writes
        // "imageDisplay"; the masks below are written as plain longs.
        displayJson.add("displayType", new JsonPrimitive("textDisplay"));
        displayJson.add("text", new JsonPrimitive(getText()));
        displayJson.add("textSize", new JsonPrimitive(getTextSize()));
        displayJson.add("textColor", new JsonPrimitive(getTextColor()));
        displayJson.add("highlightColor", new JsonPrimitive(getHighlightColor()));
        displayJson.add("shadowColor", new JsonPrimitive(getShadowColor()));
        displayJson.add("shadowBlur", new JsonPrimitive(getShadowBlurPercent()));
        displayJson.add("shadowOffset", new JsonPrimitive(getShadowOffsetPercent()));
        displayJson.add("lineSpacing", new JsonPrimitive(getLineSpacing()));
        displayJson.add("typeface", new JsonPrimitive((typefacePath == null) ? "" : typefacePath));
        // Stored by enum name such as CENTER, which restoreFromMemento reads back with valueOf;
        // any other string there makes valueOf throw.
        displayJson.add("alignment", new JsonPrimitive(getAlignment().toString()));
        displayJson.add("highlights", new JsonPrimitive(getHighlights()));
        displayJson.add("shadows", new JsonPrimitive(getShadows()));

        return displayJson;
    }

    @Override
    public void restoreFromMemento(Object mementoObj) {
        // Geometry is restored first; every key written by getMemento must then be present, since
        // each get result is used directly.
        super.restoreFromMemento(mementoObj);

        JsonObject displayJson = (JsonObject) mementoObj;

        setText(displayJson.get("text").getAsString());
        setTextSize(displayJson.get("textSize").getAsFloat());
        setTextColor(displayJson.get("textColor").getAsInt());
        setHighlightColor(displayJson.get("highlightColor").getAsInt());
        setShadowColor(displayJson.get("shadowColor").getAsInt());
        setShadowBlurPercent(displayJson.get("shadowBlur").getAsFloat());
        setShadowOffsetPercent(displayJson.get("shadowOffset").getAsFloat());
        setLineSpacing(displayJson.get("lineSpacing").getAsFloat());
        setTypeface(displayJson.get("typeface").getAsString());
        setAlignment(Alignment.valueOf(displayJson.get("alignment").getAsString()));
        // The masks are restored last and whole, through the protected setters, replacing any
        // highlights or shadows set before.
        setHighlights(displayJson.get("highlights").getAsLong());
        setShadows(displayJson.get("shadows").getAsLong());

    }

    @Override
    public void destroy() {
        // Adds nothing to the base teardown, which marks the display destroyed and drops its
        // observers.
        super.destroy();
    }
}
