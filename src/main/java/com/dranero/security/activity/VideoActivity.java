/*
 * Places a video call to the peer from FileUtils.getCarHuanXing as soon as the screen opens,
 * showing a spinner and a ring sound while it waits. SDK state callbacks then drive the screen:
 * ACCEPTED stops the ring, may send FRONT_VIDEO and starts a VOICE_CALL text loop every 60 s, and
 * DISCONNECTED closes the activity. onDestroy does the teardown for every way out: it ends the
 * call, sends END_CALL, releases the sound pool and listener, restores normal audio and clears
 * queued handler messages. The speaker button switches between earpiece and loudspeaker at any
 * time.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.dranero.security.R;
import com.dranero.security.util.FileUtils;
import com.dranero.security.util.MyLog;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;

public class VideoActivity extends Activity {

	private String TAG = VideoActivity.class.getSimpleName();
	private EMCallSurfaceView localSurface;
	private EMCallSurfaceView oppositeSurface;
	// 音频管理器
	protected AudioManager audioManager;
	/** 是否处于免提模式 */
	private boolean isHandsfreeState;
	/**
	 * Read from the intent extra "flag", false when absent; when true, ACCEPTED also sends
	 * FRONT_VIDEO to the peer.
	 */
	private Boolean Front;	//是否是主动呼叫车机进行视频通话的
	private ProgressDialog dialog;
	private Button speakbtn;

	private EMCallStateChangeListener emCallListener;
	private SoundPool mSoundPool;
	/**
	 * Id returned by SoundPool.load; play needs it, while stop needs the stream id kept in
	 * currentSoundid.
	 */
	private int sounid;
	private int currentSoundid;
	/**
	 * Guards stop so it only runs with a stream id from play, and keeps startVideoCall from
	 * queuing a second ring.
	 */
	private boolean isSoundPlaying = false;		//铃声是否在播放

	/**
	 * what 2 plays the ring, what 1 runs the report loop, and what 3 sends FRONT_VIDEO.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					// Full volume on both channels, priority 0, loop 1 and rate 1, so the clip
					// plays twice (once plus one repeat) at normal speed.
					currentSoundid = mSoundPool.play(sounid, 1, 1, 0, 1, 1);
					isSoundPlaying = true;
					break;
				case 3:
					startConversation("FRONT_VIDEO");		//告诉车机主动呼的前置摄像头

					break;
				case 1:
					startConversation("VOICE_CALL");        //60s向车机上报一次数据

					// Re-queues itself, so one what 1 message keeps sending VOICE_CALL every 60
					// 000 ms until onDestroy removes what 1.
					sendEmptyMessageDelayed(1, 60 * 1000);
					break;

				default:
					break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video);

		// Lets the call screen wake the device, show over the lock screen and stay lit for the
		// whole call.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Stays up until ACCEPTED or onDestroy dismisses it.
		dialog = new ProgressDialog(this);
		dialog.show();
		// 音频管理器
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Starts on the earpiece, matching isHandsfreeState starting false, so the first speak tap
		// turns the loudspeaker on.
		closeSpeakerOn();
		Front = getIntent().getBooleanExtra("flag", false);
		oppositeSurface = (EMCallSurfaceView) findViewById(R.id.video_surface);
		localSurface = (EMCallSurfaceView) findViewById(R.id.local_surface);
		speakbtn = (Button) findViewById(R.id.speak_button);
		// The local and remote views are handed to the SDK before startVideoCall places the call.
		EMClient.getInstance().callManager().setSurfaceView(localSurface, oppositeSurface);

		// Listener and sound are set up before startVideoCall, so the call's state changes reach
		// the listener and the ring id exists when what 2 fires.
		addCallListener();
		loadSound();

		startVideoCall();
	}

	/**
	 * Hangs up and closes the screen; onDestroy then runs the rest of the teardown.
	 */
	public void call(View view) {
		endVideoCall();
	}

	public void speak(View view) {
		if (isHandsfreeState) {
			closeSpeakerOn();
			isHandsfreeState = false;
			speakbtn.setText(getResources().getString(R.string.speak_off));
		} else {
			openSpeakerOn();
			isHandsfreeState = true;
			speakbtn.setText(getResources().getString(R.string.speak_on));
		}
	}

	@Override
	protected void onDestroy() {
		dissMissDialog();
		try {
			// Catches every exception, because by now the call may already have ended, for example
			// after DISCONNECTED finished the screen.
			EMClient.getInstance().callManager().endCall();
		} catch (Exception e) {
		}
		// END_CALL is sent on every close, whether or not the call was ever accepted.
		startConversation("END_CALL");
		oppositeSurface.getRenderer().dispose();
		oppositeSurface = null;
		mSoundPool.release();
		EMClient.getInstance().callManager().removeCallStateChangeListener(emCallListener);
		shutSpeak();
		audioManager.setMicrophoneMute(false);
		// Without these removals the handler could still send VOICE_CALL or play the released pool
		// after the screen is gone.
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		super.onDestroy();
	}

	private void addCallListener() {
		emCallListener = new EMCallStateChangeListener() {

			@Override
			public void onCallStateChanged(CallState callState, CallError error) {
				switch (callState) {

					case CONNECTING: // 正在连接对方
						MyLog.d(TAG, "CONNECTING==");
						break;
					case CONNECTED: // 双方已经建立连接
						MyLog.d(TAG, "CONNECTED==");
						try {
							// Voice sending is paused as soon as the link is up.
							EMClient.getInstance().callManager().pauseVoiceTransfer();
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
						break;
					case ACCEPTED: {
						// 电话接通成功
						MyLog.d(TAG, "ACCEPTED==");
						dissMissDialog();
						if (isSoundPlaying) {
							mSoundPool.stop(currentSoundid);
							isSoundPlaying = false;
						}
						if (Front == true)
							startConversation("FRONT_VIDEO");
						// The first VOICE_CALL goes out at once, then every 60 s.
						mHandler.sendEmptyMessage(1);

						break;
					}
					case DISCONNECTED: // 电话断开连接
						MyLog.d(TAG, "DISCONNECTED==");
						// Refused or hung up by the car: the screen closes, and onDestroy stops the
						// spinner, the ring and the report loop.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
						break;
					case VOICE_PAUSE:
						MyLog.d(TAG, "VOICE_PAUSE");
						break;
					case VOICE_RESUME:
						MyLog.d(TAG, "VOICE_RESUME");
						break;
					case NETWORK_UNSTABLE:
						MyLog.d(TAG, "NETWORK_UNSTABLE==");
						break;
					case NETWORK_NORMAL:
						MyLog.d(TAG, "NETWORK_NORMAL==");
						break;
					default:
						break;
				}
			}
		};
		EMClient.getInstance().callManager().addCallStateChangeListener(emCallListener);
	}

	private void loadSound() {
		// At most one stream at a time, on the music stream.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		sounid = mSoundPool.load(this, R.raw.dudu, 1);
	}
	/** 开始视频通话 */
	private void startVideoCall() {

		try {
			EMClient.getInstance().callManager().makeVideoCall(FileUtils.getCarHuanXing(this));
		} catch (EMServiceNotReadyException e) {
			e.printStackTrace();
			// No call was placed: nothing rings, and the screen closes.
			Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The ring starts 500 ms later through what 2.
		if (!isSoundPlaying)
			mHandler.sendEmptyMessageDelayed(2, 500);

	}

	/** 结束视频通话 */
	private void endVideoCall() {
		try {
			// With no active call this throws, so the ring stop is skipped, but finish still runs
			// and onDestroy releases the pool.
			EMClient.getInstance().callManager().endCall();
			if (isSoundPlaying) {
				mSoundPool.stop(currentSoundid);
				isSoundPlaying = false;
			}

			MyLog.e(TAG, "end call===");
		} catch (EMNoActiveCallException e) {
			e.printStackTrace();
		}
		finish();
	}

	private void startConversation(String content) {
		// Text messages to the same peer carry the control words FRONT_VIDEO, VOICE_CALL and
		// END_CALL.
		EMMessage message = EMMessage.createTxtSendMessage(content, FileUtils.getCarHuanXing(this));
		EMClient.getInstance().chatManager().sendMessage(message);
	}

	private void dissMissDialog() {
		// Does nothing once dismissed, so both ACCEPTED and onDestroy can call it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}


	/**
	 * 设置扬声器
	 */
	protected void openSpeakerOn() {
		try {
			if (!audioManager.isSpeakerphoneOn())
				audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭扬声器
	 */
	protected void closeSpeakerOn() {
		try {
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn())
					audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开扬声器并恢复普通音频模式
	 */
	protected void shutSpeak() {
		try {
			if (!audioManager.isSpeakerphoneOn())
				audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
