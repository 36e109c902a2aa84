/*
 * Lets the user draw a route on an AMap 2D map by tapping points, edit it by dragging or deleting
 * markers, save it under a unique name in LocalCacheDB, and reload a saved route picked in
 * AllLinesActivity. markList keeps the markers in route order. marker_line_map gives each marker
 * the segments that touch it, so one segment sits in the lists of both its end markers. Adding,
 * deleting and dragging keep these two structures in step with what is drawn. Saving reads only
 * the marker positions, and loading replays them through the same add path that drawing uses.
 */
package com.beltara.jhb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.beltara.jhb.base.BaseActivity;
import com.beltara.jhb.base.Consts;
import com.beltara.jhb.data.DCLine;
import com.beltara.jhb.db.LocalCacheDB;
import com.beltara.jhb.util.CommonUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RecordLineActivity extends BaseActivity implements View.OnClickListener,
		LocationSource,AMapLocationListener,AMap.OnMapClickListener,AMap.OnMarkerClickListener,
		AMap.OnMarkerDragListener,AMap.OnInfoWindowClickListener{

	private AMap aMap;
	private MapView mapView;
	private LocationManagerProxy mAMapLocationManager;
	private LocationSource.OnLocationChangedListener mListener;
	private Button record,read;
	/**
	 * Markers in the order they were placed; consecutive markers are joined by one segment each,
	 * so n markers make n-1 segments.
	 */
	private ArrayList<Marker> markList = new ArrayList<Marker>();
	/**
	 * For each marker, the segments ending at it: two for an inner marker, one for an end marker,
	 * and no entry for a lone first marker until a second one is placed.
	 */
	private HashMap<Marker,ArrayList<Polyline>> marker_line_map = new HashMap<Marker,ArrayList<Polyline>>();
	/**
	 * The dragged marker's own segment list, the same list object held in marker_line_map, so
	 * edits made during a drag update the map entry directly; set in onMarkerDragStart.
	 */
	private ArrayList<Polyline> lines_move;
	
	private static final int RESULT_FROM_ALL_LINES = 101;
	/**
	 * Route name last entered in the save dialog; saveLine uses it both as the stored name and as
	 * the cache key.
	 */
	private String line_name;
	private LocalCacheDB db = LocalCacheDB.getInstance(this);
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = (MapView) findViewById(R.id.map);
		// The MapView gets its onCreate call before init asks it for the map.
		mapView.onCreate(savedInstanceState);
		init();
	};
	
	private void init() {
		// Guards against building and configuring the map twice if init runs again.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}
	
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.argb(0, 255, 255, 255));// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		// Makes this activity the map's location provider, so the map calls activate and
		// deactivate as the location layer is turned on and off.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
		// Map taps add route points, while marker drags, clicks and info-window clicks edit the
		// points already placed.
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_record_line;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.title_record_line;
	}

	@Override
	protected boolean restoreState(Bundle in) {
		return true;
	}

	@Override
	protected void initContent() {
		record = (Button) findViewById(R.id.btn_saveline);
		record.setOnClickListener(this);
		read = (Button) findViewById(R.id.btn_readline);
		read.setOnClickListener(this);
	}
	
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// The listener is null while deactivated, so fixes arriving then are dropped.
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Creates and starts the location manager only once; a later activate while one exists
		// only swaps the listener.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationData(
					"lbs", 2000, 10, this);
		}
	}
	
	/**
	 * These platform location callbacks are left empty; only AMapLocation fixes are forwarded to
	 * the map.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onMapClick(LatLng point) {
		addMarkerOnMap(point);
	}
	
	/**
	 * Appends a point to the end of the route: places a draggable marker and, if a marker already
	 * exists, draws a segment from the current last marker to the new point. Example: with markers
	 * A and B, adding C draws B–C, adds it to B's list (which already holds A–B) and starts a new
	 * list for C.
	 */
	private void addMarkerOnMap(LatLng point){
		MarkerOptions mo = new MarkerOptions()
		.anchor(0.5f, 0.8f)
		.position(point)
		.draggable(true)
		.period(10)
		.title("删除")
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.addr_icon));
		Marker marker = aMap.addMarker(mo);
		// The first point has no predecessor, so it gets no segment and no map entry.
		if(markList.size()>0){
			PolylineOptions po = new PolylineOptions()
					.add(markList.get(markList.size()-1).getPosition(), point)
					.width(10)
					.color(Color.argb(255, 230, 230, 255));
			Polyline pl = aMap.addPolyline(po);
			Marker marker_befor = markList.get(markList.size()-1);
			if(marker_line_map.containsKey(marker_befor)){
				ArrayList<Polyline> own_list = marker_line_map.get(marker_befor);
				own_list .add(pl);
			}else{
				ArrayList<Polyline> own_list = new ArrayList<Polyline>();
				own_list.add(pl);
				marker_line_map.put(marker_befor, own_list);
			}
			// The new marker is now last, so its list starts with just this one segment.
			ArrayList<Polyline> own_list = new ArrayList<Polyline>();
			own_list.add(pl);
			marker_line_map.put(marker, own_list);
		}
		markList.add(marker);
	}
	
	/**
	 * Deletes the tapped marker and the segments touching it, then, for an inner marker, bridges
	 * the gap between its neighbors. Example: for A–B–C, deleting B removes A–B from A's list and
	 * B–C from C's list, then draws A–C and adds it to both.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		for(int i=0;i<markList.size();i++){
			Marker marker_now = markList.get(i);
			if(marker.equals(marker_now)){
				ArrayList<Polyline> lines_now = null;
				if(marker_line_map.containsKey(marker)){
					// The deleted marker's list leaves the map here, so the checkLines calls below
					// use type 1 and leave that list alone.
					lines_now = marker_line_map.remove(marker);
				}
				// An end marker shares one segment with its single neighbor; an inner marker
				// shares one with each neighbor.
				if(i == 0){
					// A lone marker has no segments, so only the marker itself is removed.
					if(1 < markList.size()){
						Marker marker_new_first = markList.get(1);
						ArrayList<Polyline> lines_new_first = null;
						if(marker_line_map.containsKey(marker_new_first)){
							lines_new_first = marker_line_map.get(marker_new_first);
						}
						checkLines(lines_now, lines_new_first,1);
					}
				}else if(i == markList.size()-1){
					Marker marker_new_end = markList.get(markList.size()-2);
					ArrayList<Polyline> lines_new_end = null;
					if(marker_line_map.containsKey(marker_new_end)){
						lines_new_end = marker_line_map.get(marker_new_end);
					}
					checkLines(lines_now, lines_new_end,1);
				}else{
					Marker marker_befor = markList.get(i-1);
					ArrayList<Polyline> lines_befor = null ;
					if(marker_line_map.containsKey(marker_befor)){
						lines_befor = marker_line_map.get(marker_befor);
					}
					checkLines(lines_now, lines_befor,1);
					
					Marker marker_after = markList.get(i+1);
					ArrayList<Polyline> lines_after = null ;
					if(marker_line_map.containsKey(marker_after)){
						lines_after = marker_line_map.get(marker_after);
					}
					checkLines(lines_now, lines_after,1);
					
					PolylineOptions po = new PolylineOptions()
							.add(marker_befor.getPosition(), marker_after.getPosition())
							.width(10)
							.color(Color.argb(255, 230, 230, 255));
					Polyline pl = aMap.addPolyline(po);
					lines_after.add(pl);
					lines_befor.add(pl);
				}
				// Removed only after the neighbor lookups, which depend on index i.
				markList.remove(marker);
				marker.remove();
				break;
			}
		}
	}
	
	/**
	 * Finds the one segment present in both lists, takes it off the map and out of lines_near, and
	 * with type 2 also out of lines_now. It returns after the first match, so each call removes at
	 * most one segment, and the for-each loop over lines_near never advances after that list is
	 * changed. Null lists do nothing.
	 */
	private void checkLines(final ArrayList<Polyline> lines_now,ArrayList<Polyline> lines_near,int type){
		
		if(lines_now!=null&&lines_near!=null){
			for (Polyline pl : lines_near) {
				for(Polyline pl_now:lines_now){
					if(pl_now.equals(pl) ){
						pl_now.remove();
						lines_near.remove(pl);
						// Type 2 is used on the dragged marker's live list, which must drop the
						// old segment before the redrawn one is added.
						if(type == 2)
							lines_now.remove(pl_now);
						return;
					}
				}
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		LatLng pos_now = marker.getPosition();
		for(int i=0;i<markList.size();i++){
			Marker marker_now = markList.get(i);
			if(marker.equals(marker_now)){
				if(i == 0){
					if(markList.size()>1){
						Marker marker_sec = markList.get(1);
						ArrayList<Polyline> lines_sec = null;
						if(marker_line_map.containsKey(marker_sec)){
							lines_sec = marker_line_map.get(marker_sec);
						}
						// lines_move was taken from this marker's map entry in onMarkerDragStart.
						checkLines(lines_move, lines_sec,2);
						PolylineOptions po = new PolylineOptions()
								.add(pos_now, marker_sec.getPosition())
								.width(10)
								.color(Color.argb(255, 230, 230, 255));
						Polyline pl = aMap.addPolyline(po);
						lines_move.add(pl);
						lines_sec.add(pl);
					}
				}else if(i == markList.size()-1){
					Marker marker_sec_rev = markList.get(markList.size()-2);
					ArrayList<Polyline> lines_sec_rev = null;
					if(marker_line_map.containsKey(marker_sec_rev)){
						lines_sec_rev = marker_line_map.get(marker_sec_rev);
					}
					checkLines(lines_move, lines_sec_rev,2);
					PolylineOptions po = new PolylineOptions()
							.add(pos_now, marker_sec_rev.getPosition())
							.width(10)
							.color(Color.argb(255, 230, 230, 255));
					Polyline pl = aMap.addPolyline(po);
					lines_move.add(pl);
					lines_sec_rev.add(pl);
				}else{
					Marker marker_sec_befor = markList.get(i-1);
					ArrayList<Polyline> lines_sec_befor = null ;
					if(marker_line_map.containsKey(marker_sec_befor)){
						lines_sec_befor = marker_line_map.get(marker_sec_befor);
					}
					checkLines(lines_move, lines_sec_befor,2);
					PolylineOptions po = new PolylineOptions()
							.add(pos_now, marker_sec_befor.getPosition())
							.width(10)
							.color(Color.argb(255, 230, 230, 255));
					Polyline pl = aMap.addPolyline(po);
					lines_move.add(pl);
					lines_sec_befor.add(pl);
					
					Marker marker_sec_after = markList.get(i+1);
					ArrayList<Polyline> lines_sec_after = null ;
					if(marker_line_map.containsKey(marker_sec_after)){
						lines_sec_after = marker_line_map.get(marker_sec_after);
					}
					checkLines(lines_move, lines_sec_after,2);
					PolylineOptions po1 = new PolylineOptions()
							.add(marker_sec_after.getPosition(),pos_now)
							.width(10)
							.color(Color.argb(255, 230, 230, 255));
					Polyline pl1 = aMap.addPolyline(po1);
					lines_move.add(pl1);
					lines_sec_after.add(pl1);
				}
				break;
			}
		}
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// A marker with no map entry leaves lines_move as it was.
		if(marker_line_map.containsKey(marker)){
			lines_move = marker_line_map.get(marker);
		}
	}
	
	@Override
	public void deactivate() {
		// Clearing the listener stops onLocationChanged from forwarding fixes.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		// Nulling the manager lets the next activate create and start a fresh one.
		mAMapLocationManager = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_saveline:
			// Saving needs at least one placed point; otherwise only a toast is shown.
			if(markList != null && markList.size()>0){
				final EditText inputName = new EditText(this);  
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		        builder.setTitle("请输入路线名称").setIcon(android.R.drawable.ic_dialog_info).setView(inputName);
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		                 public void onClick(DialogInterface dialog, int which) { 
		                	 keepDialog(dialog,true); 
		                 }  
		         });  
		         builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		                 public void onClick(DialogInterface dialog, int which) {  
		                     // An empty or already used name keeps the dialog open so the user can
		                     // retype; only a name that passes both checks reaches saveLine.
		                     line_name = inputName.getText().toString();
		                     try {
								if(TextUtils.isEmpty(line_name)){
									Toast.makeText(RecordLineActivity.this, "请输入路线名称", Toast.LENGTH_SHORT).show();
									keepDialog(dialog,false);
									return;
								}else{
									keepDialog(dialog,true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
		                     // Each stored route is parsed to compare its name; an entry that
		                     // fails to parse is logged and the loop moves on.
		                     ArrayList<String> old_lines = db.getContent(LocalCacheDB.TYPE_LINES_POINTS);
		                     if(old_lines!=null){
		                         for (String oldline : old_lines) {
		                        	 try {
		                        		 DCLine obj = CommonUtil.stringToObj(oldline, DCLine.class);
		                        		 if(line_name.equals(obj.name)){
		                        			 Toast.makeText(RecordLineActivity.this, "这个名字已使用,请重新输入", Toast.LENGTH_SHORT).show();
		 		                        	 keepDialog(dialog,false);
		 									 return;
		 								 }else{
		 									 keepDialog(dialog,true);
		 								 }
		 							} catch (Exception e) {
		 								e.printStackTrace();
		 							}
								}
		                     }
		                     saveLine();
		                 }  
		          });  
		          builder.show();
			}else{
				Toast.makeText(this, "您还没有设定路线", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_readline:
			// Opens the saved route list; its reply comes back through onActivityResult with this
			// request code.
			Intent intent = new Intent(this,AllLinesActivity.class);
			startActivityForResult(intent, RESULT_FROM_ALL_LINES);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Writes the dialog's private mShowing field, declared on its superclass, through reflection;
	 * any reflection failure is only logged.
	 */
	private void keepDialog(DialogInterface dialog, boolean status){
		 try {  
             Field field = dialog.getClass().getSuperclass()  
                     .getDeclaredField("mShowing");  
             field.setAccessible(true);  
             field.set(dialog, status);// false使点击按钮后不会消失对话框，true则会  
         } catch (Exception e) {  
             e.printStackTrace();  
         }  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_FROM_ALL_LINES:
		      // The current route is replaced only when a successful result carries a non-empty
		      // route name.
		      if(resultCode==Consts.ACTIVITY_RESULT_SUCCESS){
		        if(data!=null){
		            String name=data.getStringExtra("name");
		            if(!TextUtils.isEmpty(name)){
		            	// The old markers and segments are cleared first, because addMarkerOnMap
		            	// would otherwise join the loaded route onto the current last marker.
		            	removeNowLine();
		            	drawSelectedLine(name);
		            }
		        }
		      }
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the route as its name plus the marker positions in route order, serialized by
	 * CommonUtil; segments are not stored because loading rebuilds them. Serialization or storage
	 * failures are only logged.
	 */
	private void saveLine(){
		ArrayList<LatLng> posList = getAllPosition();
		try {
			DCLine line = new DCLine();
			line.name = line_name;
			line.position_list = posList;
			
			String obj = CommonUtil.objToString(line);
			db.putCache(line_name, obj, LocalCacheDB.TYPE_LINES_POINTS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ArrayList<LatLng> getAllPosition(){
		ArrayList<LatLng> posList = new ArrayList<LatLng>();
		for(Marker marker:markList){
			posList.add(marker.getPosition());
		}
		return posList;
	}

	/**
	 * Removes every marker and segment from the map view and empties both lookup structures.
	 */
	private void removeNowLine(){
		for(Marker marker:markList){
			marker.remove();
		}
		markList.clear();
		Iterator<Map.Entry<Marker, ArrayList<Polyline>>> entries = marker_line_map.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry<Marker, ArrayList<Polyline>> entry = entries.next();
		    ArrayList<Polyline> value = entry.getValue();
		    for(Polyline pl:value){
		    	pl.remove();
		    }
		}
		marker_line_map.clear();
	}
	
	/**
	 * Rebuilds a saved route by replaying each stored point through addMarkerOnMap, which redraws
	 * the segments in order; a missing entry leaves the map without a route.
	 */
	private void drawSelectedLine(String name){
		String positions = LocalCacheDB.getInstance(this).getContent(name, LocalCacheDB.TYPE_LINES_POINTS);
		if(positions != null){
			try {
				DCLine obj = CommonUtil.stringToObj(positions, DCLine.class);
				for(LatLng point:obj.position_list){
					addMarkerOnMap(point);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Turning the location layer back on calls activate, which asks for updates again.
		aMap.setMyLocationEnabled(true);
	}

	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Turning the location layer off calls deactivate, so no updates run while paused.
		aMap.setMyLocationEnabled(false);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

}
