/*
 * Exercises the device screens against the hyphenate EMClient. PhotoCallActivity sends a picture
 * command and pages the images the car sends back, while VideoActivity and VoiceCallActivity dial
 * the car's chat account and send reports while a call is up. Every test starts signed in, with
 * car Saab bound to device M300 whose chat account is car300, and with LoginService having
 * connected the client. Tests play the car by answering or hanging up through the call manager and
 * by injecting received images and texts, then read the texts sent to car300 to check the command
 * protocol. The main looper is idled by hand to fire delayed reports.
 */
package com.dranero.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranero.security.activity.PhotoCallActivity;
import com.dranero.security.activity.VideoActivity;
import com.dranero.security.activity.VoiceCallActivity;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.util.FileUtils;
import com.dranero.security.view.RippleBackground;
import com.hyphenate.chat.EMCallManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Remote photo, video call, voice call, with the car played through the chat stand-in. */
public class DeviceTest extends AppCase {
	/**
	 * Taken from EMClient after each connect; tests read and drive the current call through it.
	 */
	private EMCallManager calls;

	/** Signed in, a car with device M300 (chat account car300) selected, the chat connected. */
	@Before
	public void boundAndConnected() throws Exception {
		signIn("13800000081", "secret8");
		bindDevice(addCar("Saab"), "M300", "car300");
		connect();
	}

	private void connect() {
		// create must run before startCommand; with account u1 and the password the client
		// connects, whereas an empty passWord leaves it unconnected, as MainScreenTest shows.
		Robolectric.buildService(LoginService.class, new Intent(context, LoginService.class)
				.putExtra("account", "u1").putExtra("passWord", "secret8")).create().startCommand(0, 1);
		calls = EMClient.getInstance().callManager();
	}

	/** The texts the car has received. */
	private List<String> sent() {
		// The list is cumulative over the test, so callers compare whole lists or sublists.
		List<String> texts = new ArrayList<String>();
		for (EMMessage m : EMClient.getInstance().chatManager().getSentMessages()) {
			// A message to anyone but car300 fails the test here, and a non-text body fails the
			// cast below.
			assertEquals("car300", m.getTo());
			texts.add(((EMTextMessageBody) m.getBody()).getMessage());
		}
		return texts;
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void idle(long seconds) {
		// Advances the paused main looper's clock, which runs delayed tasks such as the report
		// sent every 60 seconds of a call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private boolean rang(Activity call) {
		// The private mSoundPool field is read by reflection; the ringing counts once R.raw.dudu
		// was played through that pool.
		SoundPool pool = ReflectionHelpers.getField(call, "mSoundPool");
		return shadowOf(pool).wasResourcePlayed(R.raw.dudu);
	}

	@Test
	public void photoCommandPagesTheImagesThatArriveAndSavesTheCurrentOne() throws Exception {
		// Image files written under data are fetched at HttpUrls.HOST plus files/ and the same
		// relative path.
		png(new File(data, "shots/shot1.png"), 40, 30);
		File second = new File(data, "shots/shot2.png");
		png(second, 20, 10);
		String url = HttpUrls.HOST + "files/shots/shot2.png";
		Activity photo = start(PhotoCallActivity.class,
				new Intent(context, PhotoCallActivity.class).putExtra("command", "START_PICTURE_MODE-1"));
		// The command extra reaches the car unchanged, and a waiting dialog stays up until the
		// first image arrives.
		assertEquals(List.of("START_PICTURE_MODE-1"), sent());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		EMClient.getInstance().chatManager().receiveImage("car300", HttpUrls.HOST + "files/shots/shot1.png");
		// record_count reads position/total and moves to each new image, so the second arrival
		// gives 2/2.
		waitFor(() -> "1/1".equals(text(photo, R.id.record_count)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		EMClient.getInstance().chatManager().receiveImage("car300", url);
		waitFor(() -> "2/2".equals(text(photo, R.id.record_count)));

		// the shown image, once the pager shows it (so the loader has it on disc), goes to the photo folder once
		ViewPager pager = (ViewPager) photo.findViewById(R.id.photo_call_pager);
		waitFor(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(1)).getDrawable() != null);
		photo.findViewById(R.id.savepic).performClick();
		assertEquals(string(R.string.imagesave_success), ShadowToast.getTextOfLatestToast());
		// The saved copy keeps the downloaded PNG bytes unchanged despite its .jpg suffix.
		File saved = new File(FileUtils.photoFile(context), "hot2.png.jpg");
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(saved.toPath()));
		// Saving the same image a second time toasts image_saved instead.
		photo.findViewById(R.id.savepic).performClick();
		assertEquals(string(R.string.image_saved), ShadowToast.getTextOfLatestToast());

		// Refresh resends the same command and reopens the waiting dialog.
		photo.findViewById(R.id.refresh).performClick();
		assertEquals(List.of("START_PICTURE_MODE-1", "START_PICTURE_MODE-1"), sent());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A car text carrying error100 closes the dialog with the busy toast.
		EMClient.getInstance().chatManager().receiveText("car300", "error100");
		waitForToast("网络繁忙,请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		photo.findViewById(R.id.photo_exit).performClick();
		assertTrue(photo.isFinishing());
	}

	@Test
	public void videoCallToTheCarReportsWhileAcceptedAndEndsOnHangUp() {
		// flag true selects the front camera; setup runs the activity through create, start and
		// resume.
		ActivityController<VideoActivity> front = Robolectric.buildActivity(VideoActivity.class,
				new Intent(context, VideoActivity.class).putExtra("flag", true)).setup();
		VideoActivity video = front.get();
		// Opening the screen dials car300 as a video call right away.
		assertEquals("car300", calls.getCallee());
		assertTrue(calls.isVideoCall());
		// Once the car answers, the dialog closes and FRONT_VIDEO goes out, then VOICE_CALL; each
		// further 60 seconds adds one more VOICE_CALL.
		calls.answer();
		idle(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("FRONT_VIDEO", "VOICE_CALL"), sent());
		idle(60);
		assertEquals(List.of("FRONT_VIDEO", "VOICE_CALL", "VOICE_CALL"), sent());

		AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
		// Each tap toggles the speakerphone and the button's label with it.
		video.findViewById(R.id.speak_button).performClick();
		assertEquals(string(R.string.speak_on), text(video, R.id.speak_button));
		assertTrue(audio.isSpeakerphoneOn());
		video.findViewById(R.id.speak_button).performClick();
		assertEquals(string(R.string.speak_off), text(video, R.id.speak_button));
		assertFalse(audio.isSpeakerphoneOn());

		// the hang-up button, beside the speaker one
		((ViewGroup) video.findViewById(R.id.speak_button).getParent()).getChildAt(1).performClick();
		// Hanging up finishes the screen and clears the callee; END_CALL is the fourth text, and
		// 120 idle seconds add nothing after it.
		assertTrue(video.isFinishing());
		assertNull(calls.getCallee());
		front.pause().stop().destroy();
		assertEquals("END_CALL", sent().get(3));
		idle(120);
		assertEquals(4, sent().size());

		// the back camera: no FRONT_VIDEO; the car hangs up, and the screen closes
		VideoActivity back = Robolectric.buildActivity(VideoActivity.class, new Intent(context, VideoActivity.class).putExtra("flag", false)).setup().get();
		calls.answer();
		idle(1);
		// The back camera sends only VOICE_CALL after the answer, and a hang-up from the car
		// finishes the screen.
		assertEquals(List.of("VOICE_CALL"), sent().subList(4, sent().size()));
		calls.hangUp();
		idle(1);
		assertTrue(back.isFinishing());

		// a call the car refuses closes its screen too
		VideoActivity refused = Robolectric.buildActivity(VideoActivity.class, new Intent(context, VideoActivity.class)).setup().get();
		calls.hangUp();
		idle(1);
		assertTrue(refused.isFinishing());
	}

	@Test
	public void voiceCallButtonStartsAndEndsTheCallAndFollowsTheCar() {
		ActivityController<VoiceCallActivity> controller = Robolectric.buildActivity(VoiceCallActivity.class).setup();
		VoiceCallActivity voice = controller.get();
		RippleBackground ripple = (RippleBackground) voice.findViewById(R.id.voice_call_container);
		TextView button = (TextView) voice.findViewById(R.id.voice_button);
		assertEquals(string(R.string.start_call), button.getText().toString());

		// The tap dials car300 as a voice call, starts the ripple and plays the dudu tone while
		// ringing.
		button.performClick();
		assertEquals("car300", calls.getCallee());
		assertFalse(calls.isVideoCall());
		assertTrue(ripple.isRippleAnimationRunning());
		assertTrue(rang(voice));
		calls.answer();
		idle(1);
		// Once answered, the button turns into end_call on the hangup background, the ripple
		// stops, and VOICE_CALL repeats every 60 seconds.
		assertEquals(string(R.string.end_call), button.getText().toString());
		assertEquals(R.drawable.call_hangup_bg, shadowOf(button.getBackground()).getCreatedFromResId());
		assertFalse(ripple.isRippleAnimationRunning());
		assertEquals(List.of("VOICE_CALL"), sent());
		idle(60);
		assertEquals(List.of("VOICE_CALL", "VOICE_CALL"), sent());

		// the user hangs up, and the reports stop
		button.performClick();
		// Idling 60 seconds after the user's hang-up shows the report timer stopped: the count
		// stays at 2.
		idle(60);
		assertNull(calls.getCallee());
		assertEquals(string(R.string.start_call), button.getText().toString());
		assertEquals(2, sent().size());

		// ringing: the user's second tap ends the car's side too; a car that refuses stops the ripple
		button.performClick();
		// A second tap while still ringing hangs up before the car answers.
		button.performClick();
		assertNull(calls.getCallee());
		button.performClick();
		calls.hangUp();
		idle(1);
		assertFalse(ripple.isRippleAnimationRunning());

		// a new call that the car hangs up; a tap then calls again
		button.performClick();
		assertTrue(ripple.isRippleAnimationRunning());
		calls.answer();
		idle(1);
		calls.hangUp();
		idle(1);
		assertEquals(string(R.string.start_call), button.getText().toString());
		// After a car hang-up the button returns to start_call on button_selector, ready to dial
		// again.
		assertEquals(R.drawable.button_selector, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertEquals("car300", calls.getCallee());

		voice.findViewById(R.id.speak_button).performClick();
		assertEquals(string(R.string.speak_on), text(voice, R.id.speak_button));
		voice.findViewById(R.id.speak_button).performClick();
		assertEquals(string(R.string.speak_off), text(voice, R.id.speak_button));

		// leaving the screen ends the call
		controller.pause().stop().destroy();
		assertNull(calls.getCallee());
		// The third VOICE_CALL comes from the call the car answered and then hung up; the only
		// END_CALL is sent when the screen is destroyed.
		assertEquals(List.of("VOICE_CALL", "VOICE_CALL", "VOICE_CALL", "END_CALL"), sent());
	}

	@Test
	public void aCallWithoutTheChatPlacesNothingAndTheNextTapCalls() {
		// Resetting EMClient leaves the chat disconnected, so the tap only toasts network_error,
		// with no ripple and no tone.
		EMClient.reset();
		VoiceCallActivity voice = Robolectric.buildActivity(VoiceCallActivity.class).setup().get();
		TextView button = (TextView) voice.findViewById(R.id.voice_button);
		button.performClick();
		assertEquals(string(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertFalse(((RippleBackground) voice.findViewById(R.id.voice_call_container)).isRippleAnimationRunning());
		assertFalse(rang(voice));

		connect();
		button.performClick();
		assertEquals("car300", calls.getCallee());
	}
}
