// Stand-in for Google Mobile Ads' AdView (no ad service runs here): a plain, empty view that
// takes the request and loads nothing from any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
