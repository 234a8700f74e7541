package com.valrilor.android.manipulators;

import android.graphics.PointF;

// Manipulator subclass that handles manipulations for the
// rotate option.
public class RotateManipulator extends Manipulator {

	// Log tag, for troubleshooting
	private static final String TAG = "RotateManipulator"; 
	

	// The origin of the rotation (the display position), and the
	// start and current touches relative to that origin.
	private PointF rotateOrigin;
	private PointF startTouchRelativeToOrigin;
	private PointF currTouchRelativeToOrigin;
	
	// Absolute angles around the origin for the start and end
	// touches.
	private double touchThetaStart;
	private double touchThetaEnd;
	
	// Difference in angles between the two touches.
	private double dTheta;
	
	// The starting rotation of the display at the start of
	// the rotation manipulation.
	private double displayStartRotation;
	
	/*
	 * Stores the origin of the manipulation - for now
	 * we're using the origin at the display's position. We
	 * also store the starting rotation of the display, and 
	 * the absolute angle of the start touch.
	 * We'll use all of this info to actually calculate the
	 * rotation - remember that dTheta is our animating rotational
	 * angle!
	 */
	protected void onStart() {
		// The pivot is fixed at the start, so moving the display mid-gesture does not change it.
		rotateOrigin = getDisplay().getPosition();
		
		startTouchRelativeToOrigin = new PointF(getStartTouch().x - rotateOrigin.x,
				                                getStartTouch().y - rotateOrigin.y);
		
		// atan2 gives an angle in (-π, π]; a touch exactly on the origin gives 0.
		touchThetaStart = Math.atan2(startTouchRelativeToOrigin.y, startTouchRelativeToOrigin.x);
		
		displayStartRotation = getDisplay().getRotation();
	}

	protected void onMove() {
		currTouchRelativeToOrigin = new PointF(getCurrTouch().x - rotateOrigin.x,
				                               getCurrTouch().y - rotateOrigin.y);
		
		touchThetaEnd = Math.atan2(currTouchRelativeToOrigin.y, currTouchRelativeToOrigin.x);
		
		// Crossing the negative x axis makes dTheta jump by about 2π. For example, going from 3.1
		// to -3.1 gives -6.2, which is the same orientation.
		dTheta = touchThetaEnd - touchThetaStart;
		
		// dTheta is subtracted, so the display's rotation runs opposite to the atan2 angle.
		getDisplay().setRotation((float) (displayStartRotation - dTheta));

	}
}
