// Stand-in for the AMap SDK's UiSettings.
package com.amap.api.maps;

public class UiSettings {

	private boolean compassEnabled;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
