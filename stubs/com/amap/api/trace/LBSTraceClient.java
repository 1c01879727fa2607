// Stand-in for the AMap trace SDK's LBSTraceClient: no trace service; points come back unchanged.
package com.amap.api.trace;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LBSTraceClient {

	public LBSTraceClient(Context context) {
	}

	/** Hands the points back as one segment, then finishes with distance 0 and waiting time 0. */
	public void queryProcessedTrace(int lineID, List<TraceLocation> locations, int coordType, TraceListener listener) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (TraceLocation location : locations) {
			points.add(new LatLng(location.getLatitude(), location.getLongitude()));
		}
		listener.onTraceProcessing(lineID, 0, points);
		// Both callbacks run before this call returns, while the SDK answers asynchronously.
		listener.onFinished(lineID, points, 0, 0);
	}
}
