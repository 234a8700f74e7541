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
    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSpecSize =
        (widthSpecMode == MeasureSpec.UNSPECIFIED)
            ? Integer.MAX_VALUE
            : MeasureSpec.getSize(widthMeasureSpec);

    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSpecSize =
        (heightSpecMode == MeasureSpec.UNSPECIFIED)
            ? Integer.MAX_VALUE
            : MeasureSpec.getSize(heightMeasureSpec);

    int dimension =
      (widthSpecSize > heightSpecSize)
          ? heightSpecSize
          : widthSpecSize;
    
    int squareSpec = MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY);
    super.onMeasure(squareSpec, squareSpec);
  }
}
