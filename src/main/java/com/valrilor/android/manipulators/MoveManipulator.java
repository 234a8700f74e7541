package com.valrilor.android.manipulators;

import android.graphics.PointF;

// Manipulator subclass that handles manipulations for the
// move option.
public class MoveManipulator extends Manipulator {
	
	// The point at which we start to move the display
	private PointF displayStart;
	
	// The difference in x and y coordinates between 
	// the start of the manipulation and where the display
	// is currently, given the touch
	private float dx;
	private float dy;
	
	/*
	 * Just stores the current position of the ValrilorDisplay
	 * when we start manipulating it.
	 */
	protected void onStart() {
		// Kept fixed for the whole gesture, so each move offsets from this point rather than from
		// the last position.
		displayStart = getDisplay().getPosition();
	}

	/*
	 * Calculates the difference between the current touch
	 * and the start of the manipulation. Translating by this
	 * difference gives us the current new location. Set
	 * the position of the ValrilorDisplay!
	 */
	protected void onMove() {
		// For example, a start touch of (100,100), a current touch of (130,90) and a display start
		// of (50,50) give the position (80,40).
		dx = getCurrTouch().x - getStartTouch().x;
		dy = getCurrTouch().y - getStartTouch().y;
		getDisplay().setPosition(new PointF(displayStart.x+dx,displayStart.y+dy));
	}
}
