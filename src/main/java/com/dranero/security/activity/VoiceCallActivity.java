/*
 * Voice call screen where one button starts a call to the peer from FileUtils.getCarHuanXing and,
 * once calling, hangs it up. startCall places the call, starts the ripple and the ring; SDK
 * callbacks record the state in mcallState, and ACCEPTED stops the ring, turns the button into a
 * hang-up button and starts a VOICE_CALL text loop every 60 s. DISCONNECTED, or a tap that calls
 * endCall, resets the ripple, loop and flags so the next tap dials again. isCalling and mcallState
 * are shared by the button handlers and the SDK callbacks, and callback view changes go through
 * runOnUiThread. onDestroy ends any call, sends END_CALL, restores normal audio and releases the
 * pool and listener.
 */
package com.dranero.security.activity;

import android.app.Activity;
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
import com.dranero.security.view.RippleBackground;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.exceptions.HyphenateException;

public class VoiceCallActivity extends Activity {

	private String TAG = VoiceCallActivity.class.getSimpleName();
	/** 是否处于免提模式 */
	private boolean isHandsfreeState;
	/**
	 * startSearch when dialing, searchSuccess on ACCEPTED, finishSearch when the call ends.
	 */
	private RippleBackground voiceBackground;
	private Button voiceBtn;
	private Button speakBtn;
	// 音频管理器
	protected AudioManager audioManager;
	/**
	 * Decides whether the next tap on the call button starts or ends a call. Static, so onCreate
	 * resets it for each new screen.
	 */
	private static boolean isCalling = false;

	private EMCallStateChangeListener emCallListener;
	/**
	 * Id from SoundPool.load; stop instead needs the stream id from play kept in currentSoundid.
	 */
	private int sounid;
	private int currentSoundid;
	/**
	 * Guards stop so it only runs with a live stream id, and keeps startCall from playing the ring
	 * twice.
	 */
	private boolean isSoundPlaying = false;
	private SoundPool mSoundPool;

	/**
	 * Static and written from SDK callbacks. endCall asks the SDK to hang up unless this is
	 * DISCONNECTED.
	 */
	private static CALLSTATE mcallState;
	/**
	 * Only the four states endCall and the button logic need are kept; the other SDK states are
	 * logged and not stored.
	 */
	enum CALLSTATE {
		CONNECTING, // 正在连接对方
		CONNECTED, // 双方已经建立连接
		ACCEPTED, // 电话接通成功
		DISCONNECTED
	};

	/**
	 * msg.what is ignored. Any message sends VOICE_CALL and queues what 1 again after 60 s, so one
	 * message starts a loop that runs until the call ends or onDestroy removes what 1.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			startConversation("VOICE_CALL");//60s向车机上报一次数据

			sendEmptyMessageDelayed(1, 60 * 1000);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_call);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// 音频管理器
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Starts on the earpiece, matching isHandsfreeState starting false.
		closeSpeakerOn();

		voiceBackground = (RippleBackground) findViewById(R.id.voice_call_container);
		voiceBtn = (Button) findViewById(R.id.voice_button);
		speakBtn = (Button) findViewById(R.id.speak_button);

		addVoiceCallListener();
		loadSound();

		// Starts idle, so a tap before any call takes the startCall path, and endCall does not ask
		// the SDK to hang up.
		mcallState = CALLSTATE.DISCONNECTED;
		isCalling = false;
	}

	/** 开始语音通话; false, with network_error shown, when the call service is not ready */
	private boolean voiceCall(String username) {
		try {
			EMClient.getInstance().callManager().makeVoiceCall(username);
			return true;
		} catch (EMServiceNotReadyException e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Toggles between earpiece and loudspeaker; the button text shows the mode just chosen.
	 */
	public void speak(View view) {
		if (isHandsfreeState) {
			closeSpeakerOn();
			isHandsfreeState = false;
			speakBtn.setText(getResources().getString(R.string.speak_off));
		} else {
			openSpeakerOn();
			isHandsfreeState = true;
			speakBtn.setText(getResources().getString(R.string.speak_on));
		}
	}

	/** 结束语音通话 */
	private void endCall() {
		try {
			// The SDK call is ended in every state but idle, ringing included.
			if(mcallState != CALLSTATE.DISCONNECTED) {
				EMClient.getInstance().callManager().endCall();
			}
			// Stops the VOICE_CALL loop at once instead of waiting for the DISCONNECTED callback.
			mHandler.removeMessages(1);
			voiceBackground.finishSearch();
			if (isSoundPlaying) {
				mSoundPool.stop(currentSoundid);
				isSoundPlaying = false;
			}
			// State is set to idle here, without waiting for DISCONNECTED, so the next tap goes to
			// startCall.
			mcallState = CALLSTATE.DISCONNECTED;
			MyLog.e(TAG, "end call===");

			isCalling = false;
		} catch (EMNoActiveCallException e) {
			e.printStackTrace();
		}
	}

	private void startCall() {
		// On failure nothing has changed yet: no ripple, no ring and isCalling stays false, so the
		// next tap tries again.
		if (!voiceCall(FileUtils.getCarHuanXing(this))) {
			return;
		}
		voiceBackground.startSearch();
		if (!isSoundPlaying) {
			// Full volume on both channels, priority 0, loop 1 and rate 1, so the clip plays twice
			// at normal speed.
			currentSoundid = mSoundPool.play(sounid, 1, 1, 0, 1, 1);
			isSoundPlaying = true;
		}
		isCalling = true;
		MyLog.e(TAG, "start call===");
	}

	private void loadSound() {
		// At most one stream at a time, on the music stream.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		sounid = mSoundPool.load(this, R.raw.dudu, 1);
	}

	@Override
	protected void onDestroy() {
		try {
			// Called even when idle; the no-active-call exception is only printed and teardown
			// goes on.
			EMClient.getInstance().callManager().endCall();
		} catch (EMNoActiveCallException e) {
			e.printStackTrace();
		}
		// END_CALL is sent on every close, whether or not a call took place.
		startConversation("END_CALL");
		MyLog.e(TAG, "onDestroy===");
		// Puts the audio mode back to normal when the screen closes.
		shutSpeak();
		mSoundPool.release();
		mHandler.removeMessages(1);
		EMClient.getInstance().callManager().removeCallStateChangeListener(emCallListener);
		super.onDestroy();
	}

	private void addVoiceCallListener() {
		emCallListener = new EMCallStateChangeListener() {

			@Override
			public void onCallStateChanged(CallState callState, CallError error) {
				switch (callState) {

					case CONNECTING: // 正在连接对方
						MyLog.d(TAG, "CONNECTING==");
						// From here endCall hangs up through the SDK, so a ringing call can be
						// cancelled.
						mcallState = CALLSTATE.CONNECTING;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
						break;
					case CONNECTED: // 双方已经建立连接
						MyLog.d(TAG, "CONNECTED==");
						try {
							// Voice sending is paused as soon as the link is up.
							EMClient.getInstance().callManager().pauseVoiceTransfer();
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
						mcallState = CALLSTATE.CONNECTED;
						break;
					case ACCEPTED: {
						// 电话接通成功
						MyLog.d(TAG, "ACCEPTED==");
						// Set before the UI update is posted, so a tap during the update already
						// sees the accepted state.
						mcallState = CALLSTATE.ACCEPTED;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								voiceBackground.searchSuccess();
								voiceBtn.setText(getResources().getString(R.string.end_call));
								voiceBtn.setBackgroundResource(R.drawable.call_hangup_bg);
							}
						});
						if (isSoundPlaying) {
							mSoundPool.stop(currentSoundid);
							isSoundPlaying = false;
						}
						// The first VOICE_CALL goes out at once, then every 60 s, until
						// DISCONNECTED, endCall or onDestroy removes what 1.
						mHandler.sendEmptyMessage(1);
						break;
					}
					case DISCONNECTED: // 电话断开连接
						MyLog.d(TAG, "DISCONNECTED==");
						// The button, the ripple and the report loop are reset, and the next tap
						// starts a new call.
						mcallState = CALLSTATE.DISCONNECTED;
						isCalling = false;
						mHandler.removeMessages(1);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								voiceBackground.finishSearch();
								voiceBtn.setText(getResources().getString(R.string.start_call));
								voiceBtn.setBackgroundResource(R.drawable.button_selector);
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

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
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

	/**
	 * isCalling is set by startCall and cleared by endCall and DISCONNECTED.
	 */
	public void call(View view) {
		if (!isCalling) {
			startCall();
		} else {
			endCall();
		}
	}
	private void startConversation(String content) {
		// Text messages to the same peer carry the control words VOICE_CALL and END_CALL.
		EMMessage message = EMMessage.createTxtSendMessage(content, FileUtils.getCarHuanXing(this));
		EMClient.getInstance().chatManager().sendMessage(message);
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
			// Tolerates a null audioManager, which the other two audio helpers do not check.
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
