/*
 * Stand-in for the old AMap location API, which no registry serves: the listener that
 * LocationManagerProxy hands each fix to.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
