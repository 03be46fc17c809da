// Stand-in for the ad service the app was built with: it shows no ad. Ads are not rebuilt here.
package com.torlelor.Junglesounds;

import android.app.Activity;
import android.view.ViewGroup;

final class AdLoader {
    private AdLoader() {
    }

    /**
     * Would fill `layout` with an ad; leaves it empty.
     */
    static void loadAd(Activity activity, ViewGroup layout) {
    }

    static void reset() {
    }
}
