package com.velsatix.shaniatwainsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the ad network is not part of this project, so no ad is fetched
 * and the ad layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
