/*
 * Shows one ValrilorDisplay as a child of ValrilorView, sizing it from the display's fractional
 * width, height and position times the parent canvas size. onMeasure takes the measured size from
 * the rotated outer box. onLayout then centers the unrotated content rectangle, contentLayout,
 * inside it and places the three handle buttons on its corners. draw() rotates the canvas about
 * the content center so content, border and handles appear turned, while onTouchEvent rotates
 * touches back to hit-test content and handles, handing rotate and resize manipulators to
 * valrilorView. Display changes arrive through update(), which relays out or detaches the view.
 */
package com.valrilor.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.s4d.utils.Observer;
import com.valrilor.android.R;
import com.valrilor.android.manipulators.ResizeManipulator;
import com.valrilor.android.manipulators.RotateManipulator;
import com.valrilor.android.utils.math.RotatingRectangle;
import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

/**
 * Hosts one ValrilorDisplay as a ViewGroup. Its measured size is the box around the rotated
 * content plus a half-button margin on every side, so handles centered on the content corners stay
 * inside. It observes the display and relays out or removes itself when the display changes.
 */
public class ValrilorDisplayView extends ViewGroup implements Observer {
   
   private static final String TAG = "ValrilorDisplayView";
   
   private Valrilor valrilor; 
   private ValrilorView valrilorView;
   private ValrilorDisplay display;
   
   /**
    * Outer box including the handle margin, rotated by the display angle and moved to the
    * display's position in canvas pixels; onMeasure takes the measured size from it and the
    * getBound accessors read its center and extent.
    */
   private RotatingRectangle boundingRegion = new RotatingRectangle();
   
   private Paint borderPaint;
   
   private View selectionArea;
   private Button deleteButton;
   private Button scaleButton;
   private Button rotateButton;
   
   private Bitmap deleteImage;
   private Bitmap scaleImage;
   private Bitmap rotateImage;
   
   /**
    * Handle size in pixels; buttonOffset is half of it, the distance each handle reaches past a
    * content corner, so with 100 the margin on every side is 50.
    */
   private int buttonDim = 100;
   private int buttonOffset = buttonDim / 2;
   
   // Position and dimension of this view (not the same as valrilor display view!)
   private int left, top, right, bottom;
   // Content bounds
   protected int contentLeft, contentTop, contentRight, contentBottom;
   
   /**
    * Canvas width captured in onMeasure from the width spec; getValrilorSize instead reads
    * valrilorView's current width.
    */
   private int valrilorSize;
   
   private int contentWidth;
   private int contentHeight;
   /**
    * Content rectangle in this view's own coordinates, rebuilt in each onLayout; drawing, the
    * canvas pivot and touch hit tests all read it, so a layout pass must have run before any of
    * them.
    */
   private Rect contentLayout;
   
   /**
    * Last touch point, first raw and then mapped into unrotated content space; only the debug
    * overlay draws it.
    */
   private int touchX;
   private int touchY;
   
   /**
    * When true, draw() shades the whole measured area and marks the view center and the last
    * touch.
    */
   private boolean debugMode = false;
   /**
    * scalePressed and rotatePressed are set by onTouchEvent on a handle hit; all three are cleared
    * by a touch on a selected display that misses the content and every handle.
    */
   private boolean deletePressed = false;
   private boolean scalePressed = false;
   private boolean rotatePressed = false;
   /**
    * onTouchEvent only ever sets these two flags; they stay set until a caller uses the public
    * clear methods.
    */
   private boolean contentTouched = false;
   private boolean manipulatorTouched = false;
   
   /**
    * Flag to forward events after we intercept an UP event, from the onInterceptTouchEvent
    * handler. We intercept the UP event, then re-dispatch a DOWN and an UP copy of it so
    * that the follow-up events are passed on to the children.
    */
   private boolean passThrough = false;
   
    public ValrilorDisplayView(Context context, Valrilor valrilor, ValrilorDisplay display, ValrilorView 
            valrilorView) {
        super(context);
        this.valrilor = valrilor;
        this.valrilorView = valrilorView;
        this.display = display; 
        // Registering here makes update() run on every display change, including destruction,
        // which detaches this view.
        this.display.addObserver(this);
        
        borderPaint = new Paint();
        borderPaint.setColor(0xFF0066FF);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
        
        this.selectionArea = new View(context);
        selectionArea.setBackgroundColor(0x66000000);
        
        deleteButton = new Button(context);
        deleteButton.setText("x");
        scaleButton = new Button(context);
        scaleButton.setText("s");
        rotateButton = new Button(context);
        rotateButton.setText("r");
        
        this.deleteImage = BitmapFactory.decodeResource(getResources(), R.drawable.delete_button);
        this.scaleImage = BitmapFactory.decodeResource(getResources(), R.drawable.scale_button);
        this.rotateImage = BitmapFactory.decodeResource(getResources(), R.drawable.rotate_button);
        
        // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the border and
        // handle images.
        setWillNotDraw(false);
        
    }

    public ValrilorDisplay getValrilorDisplay() {
        return display;
    }

    public View getSelectionArea() {
        return selectionArea;
    }
    
    /*
     * Get accessors
     */
    
    protected int getValrilorSize() {
        // Reads the parent's live width rather than the valrilorSize field saved during measure.
        return valrilorView.getWidth();
    }
    
    public int getBoundLeft(int valrilorWidth) {
        // Left edge of the rotated outer box: center x minus half its bounding width, truncated to
        // int; the other three accessors follow the same rule for top, right and bottom.
        return (int) (boundingRegion.getCenter().x - boundingRegion.getBoundingWidth() / 2.0f);
    }

    public int getBoundTop(int valrilorHeight) {
        return (int) (boundingRegion.getCenter().y - boundingRegion.getBoundingHeight() / 2.0f);
    }

    public int getBoundRight(int valrilorWidth) {
        return (int) (boundingRegion.getCenter().x + boundingRegion.getBoundingWidth() / 2.0f);        
    }

    public int getBoundBottom(int valrilorHeight) {
        return (int) (boundingRegion.getCenter().y + boundingRegion.getBoundingHeight() / 2.0f);
    }
    
    protected Rect getContentLayout() {
        return contentLayout;
    }
    
    public int getButtonDim() {
        return buttonDim;
    }
    
    public int getButtonOffset() {
        return buttonOffset;
    }
    
    public int getContentWidth() {
        return contentWidth;
    }
    
    public int getContentHeight() {
        return contentHeight;
    }
    
    public float getDisplayRotation() {
        return display.getRotation();
    }
    
    /*
     * Measure and layout functions, sort of like RelativeLayout.
     */
    
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        Log.d(TAG, "ValrilorDisplayView onMeasure(), display: " + display);
        
        // Spec sizes are used as the canvas size whatever the spec mode; display width, height and
        // position are fractions of it.
        int canvasWidth = MeasureSpec.getSize(widthSpec);
        int canvasHeight = MeasureSpec.getSize(heightSpec);
        // Example: display width 0.5 on an 800-pixel canvas gives 400 content pixels; these locals
        // shadow the fields that onLayout fills.
        int contentWidth = (int) (display.getWidth() * canvasWidth);
        int contentHeight = (int) (display.getHeight() * canvasHeight);

        // save the size of the parent
        valrilorSize = canvasWidth;
        
        // Adds a half-handle margin on both sides, 400 + 2 * 50 = 500, so corner handles fit
        // inside before rotation.
        int finalWidth = contentWidth + this.getButtonOffset() * 2;
        int finalHeight = contentHeight + this.getButtonOffset() * 2;
        
        // This is the bounding box for the bitmap before and after rotating, we are going to see
        // how it changes.
        boundingRegion.setPoints(
                new PointF(finalWidth / 2, finalHeight / 2),
                new PointF(0, 0),
                new PointF(finalWidth, 0),
                new PointF(finalWidth, finalHeight),
                new PointF(0, finalHeight));
        // Turns the box by the display rotation in radians; the draw pivot later uses the opposite
        // sign in degrees.
        boundingRegion.rotateByRadians(display.getRotation());
        
        Log.d(TAG, "Position: " + display.getPosition() + " display width: " + display.getWidth());
        // Moves the box center to the display position scaled to canvas pixels; this sets where
        // the getBound accessors report the view, not its measured size.
        boundingRegion.setPosition(
                (display.getPosition().x * canvasWidth),
                (display.getPosition().y * canvasHeight)
         );
        
        // Measured size is the extent of the rotated box, so a turned display reserves room for
        // its swung corners.
        int finalWidthAfterRotating = (int) boundingRegion.getBoundingWidth();
        int finalHeightAfterRotating = (int) boundingRegion.getBoundingHeight();
        
        // Children get exact sizes: the selection area matches the content and each button is a
        // buttonDim square.
        selectionArea.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        deleteButton.measure(
                MeasureSpec.makeMeasureSpec(this.buttonDim, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.buttonDim, MeasureSpec.EXACTLY));
        scaleButton.measure(
                MeasureSpec.makeMeasureSpec(this.buttonDim, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.buttonDim, MeasureSpec.EXACTLY));
        rotateButton.measure(
                MeasureSpec.makeMeasureSpec(this.buttonDim, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.buttonDim, MeasureSpec.EXACTLY));
        setMeasuredDimension(finalWidthAfterRotating, finalHeightAfterRotating);
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Content size is recomputed from valrilorView's current size, not the measure spec. These
        // fields feed the hit tests in onTouchEvent.
        int valrilorWidth = valrilorView.getWidth();
        int valrilorHeight = valrilorView.getHeight();
        contentWidth = (int) (display.getWidth() * valrilorWidth);
        contentHeight = (int) (display.getHeight() * valrilorHeight);
        
        RotatingRectangle bounds = new RotatingRectangle();
        bounds.setPoints(
                new PointF(contentWidth / 2, contentHeight / 2),
                new PointF(0, 0),
                new PointF(contentWidth, 0),
                new PointF(contentWidth, contentHeight),
                new PointF(0, contentHeight));
        
        bounds.setPosition(
                (display.getPosition().x * valrilorWidth),
                (display.getPosition().y * valrilorHeight)
         );
        
        // Starts with the content at the handle margin, then recenters it in the measured box.
        // Example: measured 500 by 500 with content 400 by 300 gives left 250 - 200 = 50 and top
        // 250 - 150 = 100, so the rectangle becomes (50, 100, 450, 400).
        contentLayout = new Rect(getButtonOffset(), getButtonOffset(),
                getButtonOffset() + contentWidth,
                getButtonOffset() + contentHeight);
        int centerX = (getMeasuredWidth() / 2) - (contentLayout.width() / 2);
        int centerY = (getMeasuredHeight() / 2) - (contentLayout.height() / 2);
        contentLayout.offsetTo(centerX, centerY);
        
        // We draw the border around the content part
        selectionArea.layout(contentLayout.left, contentLayout.top, 
                contentLayout.right, contentLayout.bottom);
        // Each button is centered on a corner of the content.
        deleteButton.layout(
                contentLayout.right - getButtonOffset(),
                contentLayout.top - getButtonOffset(), 
                contentLayout.right + getButtonOffset(),
                contentLayout.top + getButtonOffset());
        // Scale handle sits on the bottom-right corner.
        scaleButton.layout(
                contentLayout.right - getButtonOffset(),
                contentLayout.bottom - getButtonOffset(), 
                contentLayout.right + getButtonOffset(),
                contentLayout.bottom + getButtonOffset());
        // Rotate handle sits on the bottom-left corner and delete above on the top-right, the same
        // corners onTouchEvent hit-tests.
        rotateButton.layout(
                contentLayout.left - getButtonOffset(),
                contentLayout.bottom - getButtonOffset(), 
                contentLayout.left + getButtonOffset(),
                contentLayout.bottom + getButtonOffset());
    }
    
    /*
     * Drawing functions. This code rotates the content around the center. It is a little bit
     * strange since basically we must inverse-rotate the parent's canvas prior to calling draw()
     * on either ourself or our parent. That essentially AWKWARDLY combined super.draw(canvas)
     * with onDraw() and other stuff.
     */
    
    protected void prepareDraw(Canvas canvas) {
        // Saves the canvas state, then turns it by the negated rotation in degrees about the
        // content center, so everything drawn until finishDraw shares one pivot.
        canvas.save();
        canvas.rotate(
                (float) Math.toDegrees(-display.getRotation()),
                (getContentLayout().right + getContentLayout().left) / 2,
                (getContentLayout().top + getContentLayout().bottom) / 2);        
    }
    
    protected void finishDraw(Canvas canvas) {
        // Restores the state saved in prepareDraw; the two must stay paired or the rotation
        // carries into later drawing on the parent's canvas.
        canvas.restore();
    }
    
    /**
     * Debug drawing function. If not debugging, just a NOP.
     */
    private void doDebugPreDraw(Canvas canvas) {
        Paint paint;
        // Runs before prepareDraw, so the shading covers the unrotated measured area.
        if (debugMode) {
            paint = new Paint();
            paint.setColor(0x44000000);
            Rect rect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
            canvas.drawRect(rect, paint);
        }
    }
    
    private void doDebugPostDraw(Canvas canvas) {
        Paint paint;
        if (debugMode) {
            paint = new Paint();
            paint.setColor(0x44000000);
            // Drawn after finishDraw, so the center mark and the last mapped touch point appear
            // unrotated.
            canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, 50, paint);
            canvas.drawCircle(touchX, touchY, 50, paint);
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        // super.draw runs onDraw and draws the children, so both happen inside the rotated canvas
        // between prepareDraw and finishDraw.
        doDebugPreDraw(canvas);
        prepareDraw(canvas);        
        super.draw(canvas);
        finishDraw(canvas);
        doDebugPostDraw(canvas);
    }
    
    @Override
    public void onDraw(Canvas canvas) { 
        super.onDraw(canvas);
        
        // Actually onDraw may be called when not selected, so we need to check here
        if (display.isSelected()) {
            // Border follows the content rectangle; each handle image is centered on a corner by
            // subtracting half its size, the same corners the handle buttons use.
            canvas.drawRect(getContentLayout(), borderPaint);
            canvas.drawBitmap(deleteImage, 
                    getContentLayout().right - deleteImage.getWidth()/2, 
                    getContentLayout().top - deleteImage.getHeight() / 2, new Paint());
            canvas.drawBitmap(scaleImage, 
                    getContentLayout().right - scaleImage.getWidth()/2, 
                    getContentLayout().bottom - scaleImage.getHeight() / 2, new Paint());
            canvas.drawBitmap(rotateImage, 
                    getContentLayout().left - rotateImage.getWidth()/2, 
                    getContentLayout().bottom - rotateImage.getHeight() / 2, new Paint());
        }
    }
    
    /**
     * Set during onTouchEvent when a touch lands inside the content rectangle.
     */
    public boolean isContentTouched() {
        return contentTouched;
    }
    
    public void clearContentTouchedFlag() {
        this.contentTouched = false;
    }
    
    protected void setContentTouchedFlag() {
        this.contentTouched = true;
    }
    
    /**
     * Set during onTouchEvent when the rotate or scale handle is hit, after the manipulator is
     * given to valrilorView.
     */
    public boolean isManipulatorTouched() {
        return manipulatorTouched;
    }
    
    public void clearManipulatorTouchedFlag() {
        this.manipulatorTouched = false;
    }
    
    protected void setManipulatorTouchedFlag() {
        this.manipulatorTouched = true;
    }
    
    /**
     * Empty hook that subclasses may override.
     */
    protected void onDisplayTouched(MotionEvent event) {
        
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        Log.i(TAG, "onInterceptTouchEvent: " + event.getAction());

        // Returning true takes the gesture from the children; passThrough switches between feeding
        // events to this view's onTouchEvent and letting a replayed tap reach the children.
        boolean rv = false;
        // A DOWN seen while passThrough is set is the replayed one, so it is left for the
        // children.
        if (event.getAction() == MotionEvent.ACTION_DOWN && passThrough)
        {
            Log.i(TAG, "Passing DOWN event down to children");
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (!passThrough)
            {
                Log.i(TAG, "Activating event passthrough");
                passThrough = true;
                // On a first UP, sets passThrough and re-dispatches a DOWN copy and then an UP
                // copy through this view. Each re-enters here: the DOWN goes to the children and
                // the UP clears passThrough, so the children receive a whole tap. The copies come
                // from obtain's pool and are recycled after dispatch.
                MotionEvent downEvent = MotionEvent.obtain(event);
                downEvent.setAction(MotionEvent.ACTION_DOWN);
                dispatchTouchEvent(downEvent);
                downEvent.recycle();
                MotionEvent upEvent = MotionEvent.obtain(event);
                
                dispatchTouchEvent(upEvent);
                upEvent.recycle();
                rv = true;
            } else
            {
                Log.i(TAG, "Passing UP event down to children");
                // The replayed UP ends the passthrough, so the next DOWN is intercepted again.
                passThrough = false;
            }
        } else
        {
            // Any other event, such as a fresh DOWN or a MOVE, is intercepted and goes to
            // onTouchEvent.
            rv = true;
        }
        
        return rv;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a gesture is intercepted, the framework sends its later events straight to
        // onTouchEvent without asking onInterceptTouchEvent again, so the UP is fed through it
        // here to start the replay.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            Log.i(TAG, "Got UP event");
            onInterceptTouchEvent(event);
        }
        boolean rv = false;
        float x = event.getX(); // x & y relative to this view
        float y = event.getY();
        
        touchX = (int) x;
        touchY = (int) y;
        // Transform x and y to a context unrotated
        float rotatedX = x;
        float rotatedY = y;
        float xc = getContentLayout().exactCenterX();
        float yc = getContentLayout().exactCenterY();
        x = (float) (Math.cos(display.getRotation()) * (rotatedX - xc) -
                Math.sin(display.getRotation()) * (rotatedY - yc)
                + xc);
        y = (float) (Math.sin(display.getRotation()) * (rotatedX - xc) + 
                Math.cos(display.getRotation()) * (rotatedY - yc)
                + yc);
        
        touchX = (int) x;
        touchY = (int) y;
        
        // Check for content hit
        int contentOffsetFromCenterX = contentWidth / 2;
        int contentOffsetFromCenterY = contentHeight / 2;
        
        // Content is tested first, so a touch inside it never reaches the handle checks and is
        // left unconsumed.
        if (getContentLayout().contains(touchX, touchY)) {
            setContentTouchedFlag();
            rv = false;
        } else if (display.isSelected()) {

            // Check for delete hit            
            PointF p1 = new PointF(
                    contentOffsetFromCenterX + xc, 
                    yc - contentOffsetFromCenterY);
            // Each corner is rotated by the negated angle to where it is drawn and compared with
            // the raw touch, not the mapped one; within touchRadius pixels counts as a hit.
            PointF p2 = new PointF(
                      (float) (Math.cos(-display.getRotation()) * (p1.x - xc) - 
                               Math.sin(-display.getRotation()) * (p1.y - yc) + xc),
                      (float) (Math.sin(-display.getRotation()) * (p1.x - xc) + 
                               Math.cos(-display.getRotation()) * (p1.y - yc) + yc));
            int touchRadius = 50;
            float dist = (float) Math.sqrt(
                    Math.pow(rotatedX - p2.x, 2) + Math.pow(rotatedY - p2.y, 2));
            if (dist <= touchRadius) {
                Log.d(TAG, "You hit delete!");
                // The delete handle on the top-right corner is the only hit that returns true.
                valrilor.destroyDisplay(display); 
                rv = true;
            } else {
                // Check for rotate hit
                p1 = new PointF(xc - contentOffsetFromCenterX, yc + contentOffsetFromCenterY);
                p2 = new PointF(
                          (float) (Math.cos(-display.getRotation()) * (p1.x - xc) - 
                                   Math.sin(-display.getRotation()) * (p1.y - yc) + xc),
                          (float) (Math.sin(-display.getRotation()) * (p1.x - xc) + 
                                   Math.cos(-display.getRotation()) * (p1.y - yc) + yc));
                dist = (float) Math.sqrt(
                        Math.pow(rotatedX - p2.x, 2) + Math.pow(rotatedY - p2.y, 2));
                if (dist <= touchRadius) {
                    Log.d(TAG, "You hit rotate!");
                    RotateManipulator rotate = new RotateManipulator();
                    rotate.setValrilorDisplay(this.display);
                    // The manipulator is handed to valrilorView. The event stays unconsumed here.
                    this.valrilorView.setManipulator(rotate);
                    rotatePressed = true;
                    setManipulatorTouchedFlag();
                    rv = false;
                } else {                
                    // Check for scale hit
                    p1 = new PointF(contentOffsetFromCenterX + xc, contentOffsetFromCenterY + yc);
                    p2 = new PointF(
                       (float) (Math.cos(-display.getRotation()) * (p1.x - xc) - 
                                Math.sin(-display.getRotation()) * (p1.y - yc) + xc),
                       (float) (Math.sin(-display.getRotation()) * (p1.x - xc) + 
                                Math.cos(-display.getRotation()) * (p1.y - yc) + yc));
                    dist = (float) Math.sqrt(
                                Math.pow(rotatedX - p2.x, 2) + Math.pow(rotatedY - p2.y, 2));
                    if (dist <= touchRadius) {
                        Log.d(TAG, "You hit scale!");
                        scalePressed = true;
                        ResizeManipulator resize = new ResizeManipulator();
                        resize.setValrilorDisplay(this.display);
                        this.valrilorView.setManipulator(resize);
                        setManipulatorTouchedFlag();
                        rv = false;
                    } else {                    
                        // A touch on a selected display that misses content and handles clears the
                        // pressed flags; an unselected display skips every handle check.
                        deletePressed = false;
                        scalePressed = false;
                        rotatePressed = false;
                        rv = false;
                    }
                }
            }
        }
        return rv;
    }
    
    /*
     * Observer functions, we support updating in case e.g. the display is deleted out from under
     * us or the dimensions or some other such thing changes
     */
    
    @Override
    public void update() {
        // A destroyed display removes this view from its parent; getParent() is cast to ViewGroup,
        // so the view must still be attached when destruction is reported.
        if (this.display.isDestroyed()) {
            Log.d(TAG, "Destroying");
            ((ViewGroup) this.getParent()).removeView(this);
        } else {
            // Any other change may alter size, position or rotation, so measure, layout and
            // drawing are all redone.
            requestLayout();
            invalidate();
            if (this.display.isSelected()) {
                
                // Handles are visible only while selected and GONE otherwise, matching onDraw,
                // which paints the handle images only for a selected display.
                deleteButton.setVisibility(VISIBLE);
                scaleButton.setVisibility(VISIBLE);
                rotateButton.setVisibility(VISIBLE);
                rotateButton.setEnabled(false);
            } else {
                deleteButton.setVisibility(GONE);
                scaleButton.setVisibility(GONE);
                rotateButton.setVisibility(GONE);
            }
        }
    }
    
}
