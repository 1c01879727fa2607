// Stand-in for the AMap SDK's AMap: keeps markers, camera and the info window as state.
package com.amap.api.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	// The SDK's default camera: Beijing at zoom 10.
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private View infoWindow;
	private MyLocationStyle myLocationStyle;
	private boolean myLocationEnabled;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	/** Recorded only: the stand-in has no location source. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	/** Applied at once, without animation. */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Removes every marker and the info window. */
	public void clear() {
		markers.clear();
		removeInfoWindow();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options) {
			@Override
			public void showInfoWindow() {
				AMap.this.showInfoWindow(this);
			}
		};
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order added. */
	public List<Marker> getMapScreenMarkers() {
		// Returns every added marker whether or not it lies in view, unlike the SDK, which returns
		// only markers inside the visible area.
		return new ArrayList<Marker>(markers);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Puts the adapter's view for the marker into the MapView, replacing any earlier one. */
	private void showInfoWindow(final Marker marker) {
		removeInfoWindow();
		if (infoWindowAdapter == null) {
			return;
		}
		View view = infoWindowAdapter.getInfoWindow(marker);
		if (view == null) {
			view = infoWindowAdapter.getInfoContents(marker);
		}
		if (view == null) {
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindow = view;
		// The view is centred in the map view rather than drawn above the marker, as the SDK
		// places it.
		mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private void removeInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow);
			infoWindow = null;
		}
	}
}
