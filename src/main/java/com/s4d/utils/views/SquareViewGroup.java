package com.s4d.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A ViewGroup kept square; subclasses measure and lay out their own children.
 */
public abstract class SquareViewGroup extends ViewGroup {
  public SquareViewGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int squareSpec = SquareSpec.of(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(squareSpec, squareSpec);
  }
}
