/*
 * Shows today's album locations as markers on an AMap map and opens an album when its info window
 * is tapped. onCreateView sets the day to the current date, and getAlbumData posts that day with
 * the car's tach id, stores each returned album in dayAlbums and redraws the markers. Each
 * marker's snippet holds its album's index in dayAlbums. getInfoWindow uses that index to load the
 * album image, and onInfoWindowClick uses it to pass album_id to ScanPhotoActivity. The fragment
 * forwards its create, resume, pause and destroy calls to the MapView.
 */
package com.dranero.security.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.activity.ScanPhotoActivity;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.util.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements AMap.InfoWindowAdapter,AMap.OnInfoWindowClickListener {
    public static final String TAG ="mapfragment";
	private MapView mapView;
	private AMap aMap;
	/**
	 * The value sent as the day parameter: year, month and day of month joined by dashes with no
	 * zero padding, so month 3 and day 5 end in "-3-5".
	 */
	private String day;
	/**
	 * Albums in reply order. A marker's snippet is its index in this list, so the list must keep
	 * its order while those markers are shown.
	 */
	private List<Map<String,String>> dayAlbums = new ArrayList<Map<String,String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, null);
		mapView = (MapView) view.findViewById(R.id.fragment_map);
		// MapView needs its onCreate call with the saved state before its map is used.
		mapView.onCreate(savedInstanceState);
		// The info window adapter and the click listener are attached only once, when aMap is
		// first taken from the view.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setInfoWindowAdapter(this);
			aMap.setOnInfoWindowClickListener(this);
		}

		// 获取当天的相册数据
		Calendar canlendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1, so January gives 1.
		setDay(canlendar.get(Calendar.YEAR)+"-"+(canlendar.get(Calendar.MONTH)+1)+"-"+canlendar.get(Calendar.DAY_OF_MONTH));
		// The request is asynchronous, so the markers appear later, after the location style below
		// has already been set.
		getAlbumData();

		initLocationStyle();
		return view;
	}

	private void addMarkersToMap(List<Map<String,String>> albums) {
		if (aMap != null) {
			// Clearing first means each load replaces the markers and does not add to them.
			aMap.clear();
			for (int i=0;i<albums.size();i++) {
				Map<String,String> dataMap = albums.get(i);
				String lan = dataMap.get("lan");
				// Each of these values is the empty string when the album lacked the field,
				// because optString returns "" for a missing key.
				String lat = dataMap.get("lat");
				// LatLng takes latitude first, and the "lan" field is used as longitude. A missing
				// field arrives as "", and such an album gets no marker.
				if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lan)) {
					continue;
				}
				LatLng latlng = new LatLng(Double.valueOf(lat), Double.valueOf(lan));
				// The snippet is the loop index over all albums, skipped ones included, so it
				// stays aligned with dayAlbums even when some albums get no marker. Hue 120 sets
				// the marker colour.
				Marker marker = aMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.defaultMarker(120)).snippet(i+""));
				marker.showInfoWindow();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	public void getAlbumData() {
		// The list is emptied as the request goes out. The markers are replaced only when a reply
		// with errcode 0 arrives.
		dayAlbums.clear();
		Map<String,String> albumRequest = new HashMap<String,String>();
		albumRequest.put("car_tach_id", FileUtils.getCarTachId(getActivity()));
		albumRequest.put("day", day);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.DAYALBUMLIST, albumRequest, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							String code = obj.optString("errcode");
							if ("0".equals(code)) {
								JSONArray bodyArr = obj.optJSONArray("body");
								for (int i=0;i<bodyArr.length();i++) {
									JSONObject arrayObj = bodyArr.getJSONObject(i);
									Map<String,String> map = new HashMap<String,String>();
									map.put("album_id", arrayObj.optString("album_id"));
									map.put("lan", arrayObj.optString("lan"));
									map.put("lat", arrayObj.optString("lat"));
									map.put("image", arrayObj.optString("image"));
									dayAlbums.add(map);
								}
								// Markers are redrawn from the complete list once the whole reply
								// has been parsed.
								addMarkersToMap(dayAlbums);
							} else if (getActivity() != null) {
								// Not once the fragment has left its activity.
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.without_data), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() {
					// A network failure leaves the map and the emptied list as they are, with no
					// message to the user.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Setting the day does not reload anything. getAlbumData must be called afterwards for a new
	 * day to show.
	 */
	public void setDay(String day) {
		this.day = day;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		try {
			// A snippet that does not parse or an index out of range is swallowed by the catch, so
			// the tap does nothing.
			int i = Integer.valueOf(marker.getSnippet());
			Intent intent = new Intent(getActivity(),ScanPhotoActivity.class);
			String albumId = dayAlbums.get(i).get("album_id");
			intent.putExtra("album_id", albumId);
			startActivity(intent);
		} catch (Exception e) {}
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Inflating needs the fragment to still be attached to its activity.
		View infowindow = getActivity().getLayoutInflater().inflate(
				R.layout.map_infowindow, null);
		render(marker, infowindow);
		return infowindow;
	}
	
	private void render(Marker marker, View infowindow){
		try {
			ImageView infoimage = (ImageView) infowindow.findViewById(R.id.map_infowindow_image);
			int i = Integer.valueOf(marker.getSnippet());
			// The image is loaded into the view asynchronously with the application-wide options.
			// Any failure leaves the info window without an image.
			MyApplication.imageLoader.displayImage(dayAlbums.get(i).get("image"), infoimage, MyApplication.options);
		} catch (Exception e) {}
	}
	
	//定位自己图标
	private void initLocationStyle() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // LOCATION_TYPE_LOCATE locates once and moves the view to the user's position.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
	}
	
}
