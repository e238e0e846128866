package com.li.fayrouze;

import android.app.Activity;
import android.view.View;

/**
 * What a fallback network calls back on: start the order again, or try the next network.
 */
public interface FallbackCallback {

    void resetFallbackIndex();

    void showNextFallbackNetwork(Activity activity, View referencedView);
}
