package com.solmetix.nofinasia.offline2019;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it loads no ad and shows nothing, so the
 * screens run with their ad container hidden.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
