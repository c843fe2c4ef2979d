// Stand-in for Google Mobile Ads' banner AdView: a view that stays empty, as no ad ever fills it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends a plain View in this stub, while the Mobile Ads SDK's AdView is a ViewGroup.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every request goes unfilled, so the banner shows nothing.
     */
    public void loadAd(AdRequest request) {
    }
}
