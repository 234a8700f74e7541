/*
 * Draws an image asset as the content of an ImageDisplay, under the selection border and handle
 * behavior inherited from ValrilorDisplayView.
 */
package com.valrilor.android.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.s4d.utils.Observer;
import com.valrilor.android.valrilor.ImageDisplay;
import com.valrilor.android.valrilor.Valrilor;

import java.io.IOException;
import java.io.InputStream;

public class ValrilorImageView extends ValrilorDisplayView implements Observer {

    @SuppressWarnings("unused")
    private static final String TAG = "ValrilorImageView";
    
    private ImageDisplay display;
    private Drawable image;
    
    public ValrilorImageView(Context context, Valrilor valrilor, ImageDisplay display, 
            ValrilorView valrilorView) {
        super(context, valrilor, display, valrilorView);
        this.display = display;
        this.display.addObserver(this);
        // A display with no position yet is placed at the canvas center at half its width and
        // height, fractions the parent's measure turns into pixels.
        if (display.getPosition() == null) {
            display.setPosition(new PointF(.5f, .5f));
            display.setDimensions(.5f, .5f);
        }
        loadImage();
        update();
    }
    
    private void loadImage() {
        try {
            AssetManager assetManager = getContext().getAssets();
            // On an IOException the stack trace is printed and image stays null, so onDraw draws
            // only the inherited border and handles.
            InputStream istr = assetManager.open(display.getImageUri());
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            image = new BitmapDrawable(getContext().getResources(), bitmap);
            update();
          } catch (IOException e) {
             e.printStackTrace();
          }
    }

    @Override
    public void onDraw(Canvas canvas) {     
        // The image fills contentLayout and is painted before super.onDraw, so the border and
        // handles land on top.
        if (image != null) {
            image.setBounds(getContentLayout());   
            image.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
