// Stand-in for the Hyphenate chat SDK's EMClient: in-process, no server.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {

	private static EMClient instance = new EMClient();

	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final EMChatManager chatManager = new EMChatManager();
	private final EMCallManager callManager = new EMCallManager(this);
	private boolean connected;
	/** The logged-in account; null before login. */
	String user;

	public static EMClient getInstance() {
		return instance;
	}

	/** For tests: a fresh client with no listeners, connection, messages or call. */
	public static void reset() {
		instance = new EMClient();
	}

	/** Any non-empty account and password connect: listeners' onConnected, then onSuccess. */
	public void login(String account, String password, EMCallBack callBack) {
		if (account == null || account.length() == 0 || password == null || password.length() == 0) {
			callBack.onError(202, "account or password is empty"); // 202: the SDK's USER_AUTHENTICATION_FAILED
			return;
		}
		user = account;
		connected = true;
		// Listeners and callback run synchronously on the caller's thread before login returns;
		// the real SDK logs in asynchronously and calls back from its own threads.
		for (EMConnectionListener listener : connectionListeners) {
			listener.onConnected();
		}
		callBack.onSuccess();
	}

	public boolean isConnected() {
		return connected;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public EMChatManager chatManager() {
		return chatManager;
	}

	public EMCallManager callManager() {
		return callManager;
	}
}
