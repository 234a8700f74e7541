/*
 * An ImageView kept square: SquareSpec turns both incoming specs into one exact spec of the
 * smaller side, used for width and height.
 */
package com.s4d.utils.views;

import android.content.Context;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
  public SquareImageView(Context context) {
    super(context);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int squareSpec = SquareSpec.of(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(squareSpec, squareSpec);
  }
}
