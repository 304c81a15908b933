// Stand-in for the ad service: ads are not rebuilt, so the ad space is hidden (stubs/, see README).
package com.dralerio.lagureggaecoverterbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
        // No ads are shown, so there is nothing to refresh.
    }
}
