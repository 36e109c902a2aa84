/*
 * Named route line holding an ordered list of map coordinates.
 */
package com.beltara.jhb.data;

import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;

public class DCLine {

	public String name;
	
	public ArrayList<LatLng> position_list;
}
