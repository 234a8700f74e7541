package com.valrilor.android.manipulators;

import android.graphics.PointF;

import com.valrilor.android.valrilor.Valrilor;
import com.valrilor.android.valrilor.ValrilorDisplay;

/*
 * All of our gesture manipulation classes - resize, move, rotate, etc. are subclasses
 * of the general Manipulator class. This includes encapsulation of basic methods
 * and member data shared by all of them.
 */
public abstract class Manipulator {

	// The Valrilor Display that will be manipulated
	private ValrilorDisplay display;
	
	// The overall Valrilor in which this display is contained
	private Valrilor valrilor;
	
	// Whether or not this manipulator has been started
	private boolean isStarted = false;
	
	// Points marking starting and current touches during motion
	private PointF currTouch;
	private PointF startTouch;
	
	// Whether or not any motion has taken place since the manipulator
	// was started
	private boolean hasMoved = false;
	
	/*
	 * Setter methods for valrilor and display - need to be set 
	 * when a new Valrilor is selected so that we can actually
	 * have something to manipulate!
	 */
	public void setValrilor(Valrilor newValrilor) {
		valrilor = newValrilor;
	}
	
	public void setValrilorDisplay(ValrilorDisplay newDisplay) {
		display = newDisplay;
	}
	
	/*
	 * Method to reset() - as the name implies this method
	 * resets a manipulator so that the next input (touch)
	 * on the display will start a new gesture
	 */
	public void reset() {
		// The next processPoint() records a new start touch and calls onStart(), and the new
		// gesture counts as motion only once it passes the threshold.
		isStarted = false;
		hasMoved = false;
	}
	
	/*
	 * Boolean to check whether any motion has take place 
	 * since the last time the manipulator was started 
	 */
	public boolean hasAMotionTakenPlace() {
		return hasMoved;
	}
	
	/*
	 * Process controls the start of the manipulator, or continued
	 * manipulation (e.g. onStart() and onMove()).
	 */
	public void processPoint(float x, float y) {
		//If this is the start of a manipulation...
		if (!isStarted) {
			// Set as manipulator has started
			isStarted = true;
			
			// Track start of touch in absolute screen coordinates
			startTouch = new PointF(x, y);
			
			// Start it!
			onStart();
		}
		// If the manipulation has started...
		else {
			// Keep track of current location in absolute screen coordinates
			currTouch = new PointF(x, y);
			
			// If no motion has yet occurred...
			if (!hasMoved) {
				// Check to see if much/any actual movement has occurred
				// (from where we originally touched) - if so we've moved!
				double distance = Math.sqrt(Math.pow((startTouch.x - currTouch.x), 2) + Math.pow((startTouch.y - currTouch.y), 2));
				// The threshold is in screen pixels. A drag from (0,0) to (0.005,0.005) is about
				// 0.007 and triggers nothing, while one to (0,0.02) triggers the first onMove().
				if (distance > .01) {
					hasMoved = true;
					onMove();
				}
			}
			// ... or if it has, it has!
			else {
				// Once past the threshold, every later point calls onMove(), even one back at the
				// start touch.
				onMove();
			}
		}
	}	
	
	protected Valrilor getValrilor() {
		return valrilor;
	}
	
	protected ValrilorDisplay getDisplay() {
		return display;
	}
	
	protected PointF getStartTouch() {
		return startTouch;
	}
	
	protected PointF getCurrTouch() {
		return currTouch;
	}

	
	/**
	 * Called on the first point of a gesture. Only getStartTouch() is fresh here; getCurrTouch()
	 * still holds the previous gesture's point, or null.
	 */
	protected abstract void onStart();

	protected abstract void onMove();

}
