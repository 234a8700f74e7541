package com.s4d.utils.views;

import android.view.View.MeasureSpec;

/**
 * The measure spec that keeps a view square: the smaller of the two sides it is offered, exactly.
 */
final class SquareSpec {
  private SquareSpec() {
  }

  static int of(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSpecSize =
        (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            ? Integer.MAX_VALUE
            : MeasureSpec.getSize(widthMeasureSpec);
    int heightSpecSize =
        (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            ? Integer.MAX_VALUE
            : MeasureSpec.getSize(heightMeasureSpec);
    return MeasureSpec.makeMeasureSpec(Math.min(widthSpecSize, heightSpecSize), MeasureSpec.EXACTLY);
  }
}
