package com.valrilor.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.nineoldandroids.view.ViewHelper;
import com.s4d.utils.views.SquareViewGroup;
import com.valrilor.android.manipulators.Manipulator;
import com.valrilor.android.manipulators.MoveManipulator;
import com.valrilor.android.valrilor.ImageDisplay;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

import java.util.ArrayList;
import java.util.List;

/*
 * Shows a Valrilor with one child view per display and processes touch events
 */
public class ValrilorView extends SquareViewGroup implements Valrilor.ValrilorListener {
	
    private static final String TAG = "ValrilorView";
	
    private ValrilorDisplayView displayView;
    
    // a contextual reference to the Valrilor this view represents
    private Valrilor valrilor;
    
    // Whether to draw alignment guides on the currently selected object
    private boolean debugMode = false;
    
    private List<ValrilorDisplayView> displayViews;

    private Manipulator activeManipulator;
    
    // ui variables
	private int width;
	private int height;
	private Drawable background;

	// use for testing only
	private float percentX;
	private float percentY;
	
	private float pointX;
	private float pointY;
	
	private Paint backgroundPaint = new Paint();

	/**
	 * The view is focusable in touch mode so that requestFocus in onTouchEvent can take focus.
	 */
	public ValrilorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.WHITE);
        displayViews = new ArrayList<ValrilorDisplayView>();
        backgroundPaint.setColor(Color.WHITE);
        setFocusableInTouchMode(true);
    }
	
	public void setPointer(float x, float y) {
		pointX = x;
		pointY = y;
		invalidate();
	}
	
	public void setPointerPercent(float xP, float yP) {
		percentX = xP;
		percentY = yP;
		invalidate();
	}
	
    /**
     * A null valrilor is stored without registering a listener or updating. Displays made before
     * this view, e.g. before the screen was rebuilt, get their views, and the selection stays.
     */
    public void setValrilor(Valrilor valrilor) {
        this.valrilor = valrilor;
        
        if (valrilor != null) {
        	valrilor.addListener(this);
        	ValrilorDisplay selected = valrilor.getSelectedDisplay();
        	for (ValrilorDisplay display : valrilor.getAllDisplays()) createDisplayView(display);
        	valrilor.selectDisplay(selected);
            update();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The app-wide valrilor outlives this view, so the listener goes with the view.
        if (valrilor != null) valrilor.removeListener(this);
    }
    
    /*
     * Update the view state based on the valrilor state
     */
    private void update() {
    	// trigger redraw
    	background = valrilor.getBackground();
    	invalidate();
    }
    
    /**
     * Only text and image displays get a child view, and other types are ignored. A display that
     * gets a view is then selected.
     */
    private void createDisplayView(ValrilorDisplay newDisplay) {
		ValrilorDisplayView displayView = null;
    	if (newDisplay instanceof TextDisplay) {
        	Log.d(TAG, "Creating TextDisplayView for TextDisplay");
        	displayView = new ValrilorTextView(this.getContext(), valrilor, (TextDisplay)newDisplay, this);
        }
    	if (newDisplay instanceof ImageDisplay) {
        	Log.d(TAG, "Creating ImageDisplayView for ImageDisplay");
        	displayView = new ValrilorImageView(this.getContext(), valrilor, (ImageDisplay)newDisplay, this);
        }
    	if (displayView != null) {
        	displayViews.add(displayView);
        	this.addView(displayView);
    		valrilor.selectDisplay(newDisplay);
    	}
    }
    
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
        /*
         * this forces onMeasure to happen on each child
         */
        measureChildren(MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.AT_MOST));
	}
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	// layout all of my children
        int count = getChildCount();

        // Each visible child is placed from bounds it computes from this view's width and height.
        // GONE children are skipped.
        for (int i = 0; i < count; i++) {
            ValrilorDisplayView child = (ValrilorDisplayView) getChildAt(i);
            if (child.getVisibility() != GONE) {
            	int childLeft = child.getBoundLeft(right - left);
            	int childTop = child.getBoundTop(bottom - top);
            	int childRight = child.getBoundRight(right - left);
            	int childBottom = child.getBoundBottom(bottom - top);
            	
            	child.layout(childLeft, childTop, childRight, childBottom);
            }
        }
    }
    
	/**
	 * This draws a 400 px grey cross centred on the selected display's position. The position is a
	 * fraction of the measured size. A 200 px black line shows the rotation in radians. dy is
	 * subtracted because screen y grows downward, so a rotation of π/2 points straight up.
	 */
	private void doDebugPostDraw (Canvas canvas) {
		
        if (debugMode && valrilor.getSelectedDisplay() != null) {
        	Paint guidePaint = new Paint();
	        guidePaint.setColor(0xFFAAAAAA);
	        canvas.drawLine(valrilor.getSelectedDisplay().getPosition().x * this.getMeasuredWidth(), (valrilor.getSelectedDisplay().getPosition().y * this.getMeasuredHeight()) - 200f , (valrilor.getSelectedDisplay().getPosition().x * this.getMeasuredWidth()), (valrilor.getSelectedDisplay().getPosition().y * this.getMeasuredHeight()) + 200f, guidePaint);
	        canvas.drawLine((valrilor.getSelectedDisplay().getPosition().x * this.getMeasuredWidth()) - 200f, (valrilor.getSelectedDisplay().getPosition().y * this.getMeasuredHeight()), (valrilor.getSelectedDisplay().getPosition().x * this.getMeasuredWidth()) + 200f, (valrilor.getSelectedDisplay().getPosition().y * this.getMeasuredHeight()), guidePaint);
	        
	        float length = 200f;
	        float dx = (float)(length * Math.cos(valrilor.getSelectedDisplay().getRotation()));
	        float dy = (float)(length * Math.sin(valrilor.getSelectedDisplay().getRotation()));

	    	Paint rotationPaint = new Paint();
	    	rotationPaint.setColor(Color.BLACK);
	    	canvas.drawLine((valrilor.getSelectedDisplay().getPosition().x * this.getMeasuredWidth()), (valrilor.getSelectedDisplay().getPosition().y * this.getMeasuredHeight()), (valrilor.getSelectedDisplay().getPosition().x * this.getMeasuredWidth()) + dx, (valrilor.getSelectedDisplay().getPosition().y * this.getMeasuredHeight()) - dy, rotationPaint);

            
        }

	}

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        
        width = getWidth();
        height = getHeight();
        
        // The background drawable is stretched over the whole view. Without a drawable, a white
        // rectangle is drawn instead.
        if (background != null) {
	        background.setBounds(0, 0, width, height);
	        background.draw(canvas);
        }
        else {
        	canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), backgroundPaint);
        }
        

        doDebugPostDraw(canvas);
    }

    /**
     * This returns a fraction of the width from an x in this view's own coordinates, as touch
     * events give it. For example, x 200 with width 400 gives 0.5.
     */
    public float normalizeX(float dx) {
    	return (dx / getWidth());
    }
    
    public float normalizeY(float dy) {
    	return (dy / getHeight());
    }

	@Override
	public void onBackgroundChange() {
		update();
	}

	@Override
	public void onDisplayAdded(ValrilorDisplay display) {
		Log.d(TAG, "Received notification of display added.");
		createDisplayView(display);
		invalidate();
		this.requestLayout();
	}

	@Override
	public void onDisplayRemoved(ValrilorDisplay display) {
		// The display's view has taken itself out of this group; it leaves the list too.
		for (int i = displayViews.size() - 1; i >= 0; i--) {
			if (displayViews.get(i).getValrilorDisplay() == display) displayViews.remove(i);
		}
		invalidate();
		this.requestLayout();
	}
	
	private void setupDefaultManipulator(ValrilorDisplay display) {
		activeManipulator = new MoveManipulator();
		activeManipulator.setValrilor(valrilor);	
		activeManipulator.setValrilorDisplay(display);
	}

	/**
	 * When nothing is selected, the touch listener and the manipulator are both dropped.
	 */
	@Override
	public void onSelectionChange(ValrilorDisplay newDisplay) {
		if (newDisplay == null) {
			this.setOnTouchListener(null);
			activeManipulator = null;
		}
		else {
			/*
			 * setup and register the default manipulator
			 */
			setupDefaultManipulator(newDisplay);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		 // The pointer is recorded for every event before any child handles it.
		 pointX = event.getX();
		 pointY = event.getY();
    	return super.onInterceptTouchEvent(event);
	}
	
	/*
	 * Replace the active manipulator.
	 * Only one manipulator can be active at a time.
	 */
	public void setManipulator(Manipulator manipulator) {
		manipulator.setValrilor(valrilor);
		activeManipulator = manipulator;
	}
	
	/*
	 * Rotate a point around an anchor by the given angle in radians
	 */
	private PointF rotatePoint (PointF pointInDisplay, PointF anchor, float radians) {
		float newX = (float)((Math.cos(radians) * (pointInDisplay.x - anchor.x)) - (Math.sin(radians) * (pointInDisplay.y - anchor.y)) + anchor.x);
		float newY = (float)((Math.sin(radians) * (pointInDisplay.x - anchor.x)) + (Math.cos(radians) * (pointInDisplay.y - anchor.y)) + anchor.y);
		
		PointF pointInParent = new PointF(newX, newY);
		
		return pointInParent;
	}
	
	/*
	 * If touch event occurs in a ValrilorDisplay, translate coordinates to the ValrilorDisplay's coordinate system
	 */
	public boolean onTouchEvent (MotionEvent event) {
		boolean manipulatorTouched = false;
		boolean displayTouched = false;
		
		if (event.getAction() == MotionEvent.ACTION_UP)
			Log.i(TAG, "Got UP event");
		
		
		// dispatch the up event to each selected display in its local, rotated coordinates
		
        int count = getChildCount();
        int i;
        // Only UP events are sent to children. They go only to selected displays, starting with
        // the topmost child.
        if (event.getAction() == MotionEvent.ACTION_UP) {
	        for (i = count - 1; i >= 0; i--) {
	        	if (getChildAt(i) instanceof ValrilorDisplayView && ((ValrilorDisplayView)getChildAt(i)).getValrilorDisplay().isSelected()) {	
	        		ValrilorDisplayView child = (ValrilorDisplayView)getChildAt(i);
	        		Log.i(TAG, "Dispatching a new up event, x: " + event.getX() + ", y: " + event.getY());
	                // A copy is changed, so the original event keeps its coordinates for the
	                // manipulator logic below.
	                MotionEvent bogusEvent = MotionEvent.obtain(event);
		        	
	                Rect displayRect = child.getContentLayout();
	                // Integer division happens before the conversion to float. For example, left 0
	                // and right 101 give a centre of 50.
	                float centerX = ((displayRect.right + displayRect.left) / 2);
	                float centerY = ((displayRect.bottom + displayRect.top) / 2);
	                
	        		float localX = event.getX() - ViewHelper.getX(child);
	        		float localY = event.getY() - ViewHelper.getY(child);
	        		
	        		Log.i(TAG, "Localized child point, x: " + localX + ", y: " + localY);
	        		Log.i(TAG, "Rotation: " + child.getDisplayRotation());
	        		
	    			// The touch is rotated by the child's display rotation around its content
	    			// centre before being sent to the child.
	    			PointF rotatedPoint = rotatePoint(new PointF(localX, localY), new PointF(centerX, centerY), child.getDisplayRotation());

	        		Log.i(TAG, "Transformed touch, x: " + (int)rotatedPoint.x + ", y: " + (int)rotatedPoint.y);
	                
	        		bogusEvent.setLocation(rotatedPoint.x, rotatedPoint.y);
	                child.dispatchTouchEvent(bogusEvent);
	                bogusEvent.recycle();
	        	}
	        }
        }
        
        // check if a manipulator was touched
       	for (i = count - 1; i >= 0; i--) {
       		// The touched flags left by children are checked first, and a touched manipulator
       		// takes priority over content.
       		if (getChildAt(i) instanceof ValrilorDisplayView && ((ValrilorDisplayView)getChildAt(i)).isManipulatorTouched()) {
       			manipulatorTouched = true;
       			break;
       		}
       	}
       	
       	// check if display was touched
       	if (!manipulatorTouched) {
	       	for (i = count - 1; i >= 0; i--) {
	       		// The topmost child whose content was touched becomes the selection.
	       		if (getChildAt(i) instanceof ValrilorDisplayView && ((ValrilorDisplayView)getChildAt(i)).isContentTouched()) {
	       			displayTouched = true;
	       			valrilor.selectDisplay(((ValrilorDisplayView)getChildAt(i)).getValrilorDisplay());
	       			break;
	       		}
	       	}
       	}
       	

       	// clear selection if display was not touched and if manip wasnt touched
       	if (!manipulatorTouched && !displayTouched && event.getActionMasked() == MotionEvent.ACTION_DOWN && (activeManipulator == null || !activeManipulator.hasAMotionTakenPlace()))
       		valrilor.selectDisplay(null);
       	else {
       		/*
       		 * If a manipulator is associated with the active display, then dispatch the event
       		 */
       		if (activeManipulator != null) {
       			// On UP the point is not processed, and a fresh move manipulator is attached to
       			// the selected display. Every other action feeds normalized coordinates to the
       			// active manipulator.
       			if (event.getActionMasked() == MotionEvent.ACTION_UP)
       				// reset default manip after a drag event
       				setupDefaultManipulator(this.valrilor.getSelectedDisplay());
       			else
       				activeManipulator.processPoint(this.normalizeX(event.getX()), this.normalizeY(event.getY()));
       		}
       		/*
       		 * reset the touched flags
       		 */
       		for (i = count - 1; i >= 0; i--) {
           		// The flags are cleared only on this branch. A DOWN that clears the selection
           		// leaves them set.
           		if (getChildAt(i) instanceof ValrilorDisplayView) {
           			((ValrilorDisplayView)getChildAt(i)).clearContentTouchedFlag();
           			((ValrilorDisplayView)getChildAt(i)).clearManipulatorTouchedFlag();
           		}
           	}
       		
       	}
       
       	// take focus on every touch
       	this.requestFocus();

       	// Always consumed, so the rest of the gesture after DOWN keeps arriving here.
       	return true;
	}
	
}
