/*
 * Callback that receives a possibly null location and whether GPS is enabled.
 */
package com.eldevex.envy.interfaces;

import android.location.Location;
import android.support.annotation.Nullable;

public interface UserLocationListener {
    void onLocation(@Nullable Location location, boolean gpsEnabled);
}
