// Stand-in for Facebook Audience Network's AudienceNetworkAds: there is no separate ads process.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static boolean isInAdsProcess(Context context) {
        // Always false in this stub, where the Audience Network SDK returns true inside its own
        // ads process.
        return false;
    }
}
