/*
 * Stand-in for the old AMap location API, which no registry serves: a fix from the platform's
 * location service, handed on as AMapLocation.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
