package com.valrilor.android.valrilor;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Adds highlight and/or shadow to a range of characters.
 */
public class HighlightAndShadowSpan extends CharacterStyle {

    private int highlightColor;
    private int shadowColor;
    private int blur;
    private int offset;


    /**
     * Constructs a new HighlightAndShadowSpan.
     * Specify 0 for highlightColor or shadowColor if you do not want these features.
     * @param highlightColor The highlight color
     * @param shadowColor The shadow color
     * @param blur The shadow blur radius
     * @param offset The vertical shadow offset
     */
    public HighlightAndShadowSpan(int highlightColor, int shadowColor, int blur, int offset) {
        this.highlightColor = highlightColor;
        this.shadowColor = shadowColor;
        this.blur = blur;
        this.offset = offset;
    }


    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    /**
     * A feature left at 0 keeps the paint's existing color or shadow.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        // A color of 0 means "feature off", so fully transparent black cannot be used as a
        // highlight or shadow color.
        if (highlightColor != 0) {
            tp.setColor(highlightColor);
        }
        if (shadowColor != 0) {
            // The shadow is offset vertically only; the horizontal offset is fixed at 0.
            tp.setShadowLayer(blur, 0, offset, shadowColor);
        }
    }
}
