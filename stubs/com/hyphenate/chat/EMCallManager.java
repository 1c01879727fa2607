// Stand-in for the Hyphenate call SDK's EMCallManager: no media; answer/hangUp play the car.
// Listeners are called on the calling thread.
package com.hyphenate.chat;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMCallManager {

	private final EMClient client;
	private final List<EMCallStateChangeListener> listeners = new CopyOnWriteArrayList<EMCallStateChangeListener>();
	/** The user called; null when no call is active. */
	private String callee;
	private boolean videoCall;

	EMCallManager(EMClient client) {
		this.client = client;
	}

	/** No video flows in the stand-in, so the surfaces are not used. */
	public void setSurfaceView(EMCallSurfaceView localSurface, EMCallSurfaceView oppositeSurface) {
	}

	public void makeVideoCall(String to) throws EMServiceNotReadyException {
		makeCall(to, true);
	}

	public void makeVoiceCall(String to) throws EMServiceNotReadyException {
		makeCall(to, false);
	}

	private void makeCall(String to, boolean video) throws EMServiceNotReadyException {
		if (!client.isConnected()) {
			throw new EMServiceNotReadyException("not connected to the chat server");
		}
		callee = to;
		videoCall = video;
		notifyState(CallState.CONNECTING);
	}

	public void endCall() throws EMNoActiveCallException {
		if (callee == null) {
			throw new EMNoActiveCallException("no active call");
		}
		callee = null;
		notifyState(CallState.DISCONNECTED);
	}

	/** No voice flows in the stand-in, so there is nothing to pause. */
	public void pauseVoiceTransfer() throws HyphenateException {
	}

	/** The car answers the current call: CONNECTED, then ACCEPTED. */
	public void answer() {
		if (callee == null) {
			throw new IllegalStateException("no call to answer");
		}
		notifyState(CallState.CONNECTED);
		notifyState(CallState.ACCEPTED);
	}

	/** The car hangs up the current call: DISCONNECTED, and no call is active. */
	public void hangUp() {
		if (callee == null) {
			throw new IllegalStateException("no call to hang up");
		}
		callee = null;
		notifyState(CallState.DISCONNECTED);
	}

	/** The user called by the current call, or null. */
	public String getCallee() {
		return callee;
	}

	public boolean isVideoCall() {
		return videoCall;
	}

	public void addCallStateChangeListener(EMCallStateChangeListener listener) {
		listeners.add(listener);
	}

	public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
		listeners.remove(listener);
	}

	private void notifyState(CallState state) {
		for (EMCallStateChangeListener listener : listeners) {
			// Every state reports ERROR_NONE, while the SDK passes real errors such as busy or no
			// response.
			listener.onCallStateChanged(state, CallError.ERROR_NONE);
		}
	}
}
