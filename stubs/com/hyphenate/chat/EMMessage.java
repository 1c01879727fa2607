// Stand-in for the Hyphenate chat SDK's EMMessage: text and image messages only.
package com.hyphenate.chat;

public class EMMessage {

	public enum Type {
		TXT, IMAGE
	}

	private final Type type;
	private final String from;
	private final String to;
	private final EMMessageBody body;

	EMMessage(Type type, String from, String to, EMMessageBody body) {
		this.type = type;
		this.from = from;
		this.to = to;
		this.body = body;
	}

	/** A text message from the logged-in user to the given user. */
	public static EMMessage createTxtSendMessage(String content, String to) {
		return new EMMessage(Type.TXT, EMClient.getInstance().user, to, new EMTextMessageBody(content));
	}

	public Type getType() {
		return type;
	}

	public EMMessageBody getBody() {
		return body;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}
}
