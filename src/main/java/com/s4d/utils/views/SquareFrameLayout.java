/*
 * Measures as a normal frame layout, except that the same spec, built by SquareSpec.of from both
 * incoming specs, is passed for width and height.
 */
package com.s4d.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
  public SquareFrameLayout(Context context) {
    super(context);
  }

  public SquareFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int squareSpec = SquareSpec.of(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(squareSpec, squareSpec);
  }
}
