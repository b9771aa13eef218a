/*
 * Stand-in for the ad service's AdView, which is not served here: an empty banner that inflates
 * from the layout. loadAd keeps the request as the view's tag and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * Ignores the layout's ad attributes, whereas the SDK's AdView reads its ad size and unit id
     * from them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setTag(request);
    }
}
