package com.valrilor.android.valrilor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageDisplay is a type of ValrilorDisplay that show static images on the screen.
 */
public class ImageDisplay extends BaseValrilorDisplay {

    private static final String TAG = "ImageDisplay";

    // TODO: allow this to work with local files
    private String imagePath;

    public ImageDisplay() {}

    public ImageDisplay(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageUri() {
        return imagePath;
    }

    public void setImageUri(String imageUri) {
        this.imagePath = imageUri;
    }

    @Override
    public void render(Context ctx, Canvas canvas) {
        try {
            AssetManager assetManager = ctx.getAssets();
            // The path is resolved inside the app's assets. The asset is opened and decoded again
            // on every render.
            InputStream istr = assetManager.open(imagePath);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            // TODO: would this mean continually creating a Drawable every time we ever
            // try to render this thing?
            Drawable image = new BitmapDrawable(ctx.getResources(), bitmap);

            // height and width object space units are percent of screen, we need to work
            // in projected pixels
            int projectedWidth = (int)(canvas.getWidth() * getWidth());
            // Sizes are fractions of the canvas, e.g. height 0.4 on a 1920 px canvas gives 768 px.
            int projectedHeight = (int)(canvas.getHeight() * getHeight());

            // Position is the center as a canvas fraction, e.g. x 0.5 on a 1080 px canvas gives
            // 540.
            int projectedCenterX = (int)(canvas.getWidth() * getPosition().x);
            int projectedCenterY = (int)(canvas.getHeight() * getPosition().y);

            // save/restore keeps the translate and rotate from affecting whatever draws next on
            // this canvas.
            canvas.save();

            // move to the correct position
            canvas.translate(projectedCenterX, projectedCenterY);
            // rotate
            canvas.rotate((float)Math.toDegrees(-getRotation()), 0, 0);
            // Rotation is stored in radians and negated before converting to degrees. Bounds are
            // centered on the translated origin, so the image turns about its own center. Integer
            // halving drops a pixel on odd sizes: 271 gives -135..135.
            image.setBounds(
                    -projectedWidth/2,
                    -projectedHeight/2,
                    +projectedWidth/2,
                    +projectedHeight/2);
            image.draw(canvas);

            canvas.restore();

        } catch (IOException e) {
            // A missing or unreadable asset leaves this display undrawn; the exception is printed,
            // not rethrown.
            e.printStackTrace();
        }

    }

    @Override
    public Object getMemento() {
        JsonObject displayJson = (JsonObject) super.getMemento();

        displayJson.add("displayType", new JsonPrimitive("imageDisplay"));
        displayJson.add("image", new JsonPrimitive(imagePath));

        return displayJson;
    }

    @Override
    public void restoreFromMemento(Object mementoObj) {
        // Base restore runs first and notifies observers before imagePath changes.
        super.restoreFromMemento(mementoObj);
        JsonObject displayJson = (JsonObject) mementoObj;

        // Assigned directly, so no observer is notified of the new path.
        imagePath = displayJson.get("image").getAsString();

        Log.d(TAG, "Image rotation after load: " + getRotation());
    }


    @Override
    public void destroy() {
        super.destroy();
    }
}
