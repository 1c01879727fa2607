// Stand-in for the Hyphenate call SDK's EMCallStateChangeListener.
package com.hyphenate.chat;

public interface EMCallStateChangeListener {

	enum CallState {
		CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED, VOICE_PAUSE, VOICE_RESUME, NETWORK_UNSTABLE, NETWORK_NORMAL
	}

	enum CallError {
		ERROR_NONE
	}

	void onCallStateChanged(CallState callState, CallError error);
}
