// Stand-in for the Hyphenate chat SDK's EMChatManager: sent messages are kept as what the car
// received; receiveText/receiveImage play the car sending one.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

	private final List<EMMessage> sentMessages = new CopyOnWriteArrayList<EMMessage>();
	private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<EMMessageListener>();

	EMChatManager() {
	}

	public void sendMessage(EMMessage message) {
		// The SDK sends the message to the server; here it is only stored, so no status callback
		// fires.
		sentMessages.add(message);
	}

	/** What the car received, in the order sent. */
	public List<EMMessage> getSentMessages() {
		return new ArrayList<EMMessage>(sentMessages);
	}

	public void addMessageListener(EMMessageListener listener) {
		messageListeners.add(listener);
	}

	public void removeMessageListener(EMMessageListener listener) {
		messageListeners.remove(listener);
	}

	/** No conversations are stored, so there is nothing to mark. */
	public void markAllConversationsAsRead() {
	}

	/** The car sends a text message; listeners get it on the calling thread. */
	public void receiveText(String from, String text) {
		receive(new EMMessage(EMMessage.Type.TXT, from, EMClient.getInstance().user, new EMTextMessageBody(text)));
	}

	/** The car sends an image, known by its url; listeners get it on the calling thread. */
	public void receiveImage(String from, String remoteUrl) {
		receive(new EMMessage(EMMessage.Type.IMAGE, from, EMClient.getInstance().user, new EMImageMessageBody(remoteUrl)));
	}

	private void receive(EMMessage message) {
		for (EMMessageListener listener : messageListeners) {
			listener.onMessageReceived(Collections.singletonList(message));
		}
	}
}
