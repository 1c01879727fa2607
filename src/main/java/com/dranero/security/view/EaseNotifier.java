package com.dranero.security.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dranero.security.R;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * Shows each new chat message in the status bar; a newer message replaces the older one.
 */
public class EaseNotifier {
	private static final String CHANNEL_ID = "chat_message";
	private static final int NOTIFY_ID = 341;

	private Context appContext;
	private NotificationManager notificationManager;

	public void init(Context context) {
		appContext = context.getApplicationContext();
		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * 新消息通知: the sender as title, the text (or the image url) as content.
	 */
	public void onNewMsg(EMMessage message) {
		if (notificationManager == null || message == null) {
			return;
		}
		String content = "";
		if (message.getType() == EMMessage.Type.TXT) {
			content = ((EMTextMessageBody) message.getBody()).getMessage();
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			content = ((EMImageMessageBody) message.getBody()).getRemoteUrl();
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(appContext, CHANNEL_ID)
				: new Notification.Builder(appContext);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(message.getFrom())
				.setContentText(content)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
}
