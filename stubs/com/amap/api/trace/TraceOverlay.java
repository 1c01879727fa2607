// Stand-in for the AMap trace SDK's TraceOverlay: records the trace, draws nothing.
package com.amap.api.trace;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TraceOverlay {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private int traceStatus;
	private int distance;
	private int waitTime;

	public void setTraceStatus(int status) {
		traceStatus = status;
	}

	public void add(List<LatLng> segments) {
		points.addAll(segments);
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
}
