package com.valrilor.android.manipulators;

import android.graphics.PointF;

//Manipulator subclass that handles manipulations for the
//resize option.
public class ResizeManipulator extends Manipulator{

	//The original height and width of the display at the start of its resizing
	private float startWidth;
	private float startHeight;
	
	// Rotated touch points - if the Valrilor display is rotated, the touch
	// that started this resize will not actually intersect
	// with boundaries of the rotated "box". 
	private PointF rotatedStartTouchPoint;
	private PointF rotatedCurrTouchPoint;
	
	// The difference in x and y coordinates between 
	// the start of the manipulation and where the display
	// is currently, given the touch
	private float dx;
	private float dy;
	
	/*
	 * Stores the current width and height at the start of the
	 * manipulation. This represents the original unscaled display.
	 * */
	protected void onStart() {
		// Each move sets an absolute size, start plus delta, so repeated moves do not compound.
		startWidth = getDisplay().getWidth();
		startHeight = getDisplay().getHeight();
		
		//Get the point at which we started the manipulation
		rotatedStartTouchPoint = rotateFirstPointAboutSecond(getStartTouch(),
				                       getDisplay().getPosition());
	}
	
	// Calculates the displacement from when
	//the manipulation started to the current touch.
	//This is equal to the difference between the start point
	//and the new, rotated current point. Use this to change
	//the height and width of the ValrilorDisplay!
	protected void onMove() {
		// Rotating by the display's rotation brings the current touch into the same frame as the
		// start touch, so the deltas follow the box's own axes. The pivot is re-read on each move.
		rotatedCurrTouchPoint = rotateFirstPointAboutSecond(getCurrTouch(),
				                           getDisplay().getPosition());
		
		dx = rotatedCurrTouchPoint.x - rotatedStartTouchPoint.x;
		dy = rotatedCurrTouchPoint.y - rotatedStartTouchPoint.y;
		// Negative deltas shrink the display.
		getDisplay().setDimensions(startWidth+dx, startHeight+dy);
	}
	
	
	/*
	 * Distance to origin (in our case, the display position) uses 
	 * the pythagorean theorem
	 */
	private float getDistanceToOrigin(PointF point){
		PointF origin = getDisplay().getPosition();
		return (float) Math.sqrt(Math.pow(point.x - origin.x, 2) +
                              Math.pow(point.y - origin.y, 2));
	}
	
	
	/*
	 * Methods to rotate points given the rotation value of the 
	 * ValrilorDisplay. (One point about the other as an origin.) 
	 */
	private PointF rotateFirstPointAboutSecond(PointF point0, PointF point1) {
		
		// This is a standard 2D rotation about point1 by getRotation() in radians. For example, a
		// rotation of π/2 maps an offset of (1,0) to (0,1).
		double newX = (point0.x - point1.x) * Math.cos(getDisplay().getRotation())
				- (point0.y - point1.y) * Math.sin(getDisplay().getRotation())
				+ point1.x;
		
		double newY = (point0.x - point1.x) * Math.sin(getDisplay().getRotation())
				+ (point0.y - point1.y) * Math.cos(getDisplay().getRotation())
				+ point1.y;
		
		return new PointF((float) newX, (float) newY);
		
	}
	
}
