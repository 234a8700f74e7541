/*
 * A plain View kept square: SquareSpec turns both incoming specs into one exact spec of the
 * smaller side, used for both dimensions.
 */
package com.s4d.utils.views;

import android.content.Context;
import android.view.View;

public class SquareView extends View {
  public SquareView(Context context) {
    super(context);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int squareSpec = SquareSpec.of(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(squareSpec, squareSpec);
  }
}
