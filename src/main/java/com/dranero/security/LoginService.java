/*
 * Keeps a chat client session for the app. Each start command whose account and passWord extras
 * pass EncoderData.checkUtils triggers an EMClient login. onCreate registers one connection
 * listener and one message listener per service instance, and onDestroy removes those same two
 * objects. Incoming messages raise a notification through EaseNotifier. When
 * PhotoCallActivity.instance is set, image URLs and texts containing "error100" are also forwarded
 * to that activity's handler as Message objects.
 */
package com.dranero.security;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.dranero.security.activity.PhotoCallActivity;
import com.dranero.security.util.EncoderData;
import com.dranero.security.util.MyLog;
import com.dranero.security.view.EaseNotifier;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.List;

public class LoginService extends Service{
	private MyConnectionListener hxConnection;
	private String account;
	private String passWord;
	private EaseNotifier notifier;
	private String TAG = "LoginService";
	private EMMessageListener msgListener;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound, which is why
		// MainActivity.isLogin reaches it through startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		notifier = new EaseNotifier();
		notifier.init(this);
		// Both listeners are kept in fields so that onDestroy can remove exactly the instances
		// registered here.
		setReLogin();
		setMsgListener();
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			account = intent.getStringExtra("account");
			passWord = intent.getStringExtra("passWord");
			// Both extras must pass the check, or the start command is accepted without any login;
			// a null intent, as on a sticky restart, also skips login.
			if(EncoderData.checkUtils(account)&&EncoderData.checkUtils(passWord)){
				loginHuanxin();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		EMClient.getInstance().removeConnectionListener(hxConnection);
		EMClient.getInstance().chatManager().removeMessageListener(msgListener);
		super.onDestroy();
	}
	
	/**
	 * 登录环信 
	 */
	private void loginHuanxin() {
        // Success and failure are only logged and nothing is retried, so after a failed login the
        // service waits for the next start command.
        EMClient.getInstance().login(account, passWord, new EMCallBack() {
            @Override
            public void onSuccess() {
                MyLog.d("main", "登录聊天服务器成功！");
                
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                MyLog.d("main", "登录聊天服务器失败！");
            }
        });
		
	}
	
	/**
	 * 接收环信消息
	 */
	private void setMsgListener() {
		msgListener = new EMMessageListener() {
			
			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				MyLog.d(TAG,"get new message"+messages.size());
				// Only the first message of each batch is notified and inspected; any later
				// messages in the list are passed over.
				if(messages.size()>0){
					notifier.onNewMsg(messages.get(0));
				}
				if(EMMessage.Type.IMAGE == messages.get(0).getType()){
					EMMessage message = messages.get(0);
					EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();
					String url = imgBody.getRemoteUrl();
					if(PhotoCallActivity.instance!=null){
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						// Image messages reach the activity as what 2, with the remote URL under
						// the bundle key "url".
						msg.what = 2;
						msg.setData(bundle);
						PhotoCallActivity.instance.handler.sendMessage(msg);
					}
				}else if(EMMessage.Type.TXT == messages.get(0).getType()){
					EMMessage message = messages.get(0);
					EMTextMessageBody textBody = (EMTextMessageBody) message.getBody();
					String msgStr = textBody.getMessage().toString();
					// Text is forwarded only when it contains "error100" and the activity instance
					// exists, as what 3 with the full text under "msg".
					if(msgStr.contains("error100") && PhotoCallActivity.instance!=null){
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("msg", msgStr);
						msg.what = 3;
						msg.setData(bundle);
						PhotoCallActivity.instance.handler.sendMessage(msg);
					}
				}
				// Every conversation is marked read after each batch, including messages that were
				// not inspected above.
				EMClient.getInstance().chatManager().markAllConversationsAsRead();
			}
			
			@Override
			public void onMessageRead(List<EMMessage> messages) {
				
			}
			
			@Override
			public void onMessageDelivered(List<EMMessage> messages) {
			
			}
			
			@Override
			public void onMessageChanged(EMMessage messages, Object arg1) {
			}

			@Override
			public void onCmdMessageReceived(List<EMMessage> messages) {
			
				
			}
		};
		EMClient.getInstance().chatManager().addMessageListener(msgListener);
	}
	
	/**
	 * 监听服务器连接状态
	 */
	private void setReLogin() {
		hxConnection = new MyConnectionListener();
		EMClient.getInstance().addConnectionListener(hxConnection);
	}

	/**
	 * Both callbacks only log, so after a disconnect a new session starts only when a later start
	 * command calls loginHuanxin.
	 */
	private class MyConnectionListener implements EMConnectionListener{

		@Override
		public void onConnected() {
			MyLog.d(TAG, "huanxin connect====");
		}

		@Override
		public void onDisconnected(int error) {
			MyLog.d(TAG, "huanxin onDisconnected====");
		}
		
	}
	
}
