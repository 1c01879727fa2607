/*
 * Robolectric tests that drive the splash, first-launch guide, login, register and
 * password-recovery screens against the local backend that AppCase starts for each test. Each test
 * seeds the "user" prefs or registers an account through account(), starts an activity, clicks its
 * views, and then checks toasts, prefs and the next activity or service the app started. The
 * "isfirst" flag decides between the guide and the timed splash, so tests that skip the guide set
 * it to false before SplashActivity starts. Two kinds of waiting are mixed: idle moves the paused
 * looper clock for timers, while waitFor polls in real time for HTTP answers.
 */
package com.dranero.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranero.security.activity.LoginActivity;
import com.dranero.security.activity.PwdrecoveryActivity;
import com.dranero.security.activity.RegistActivity;
import com.dranero.security.activity.SplashActivity;
import com.dranero.security.app.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launch, first-launch guide, log in, register, recover password. */
public class AccountTest extends AppCase {

	/**
	 * The "user" prefs file in private mode (0), the file the app reads for isfirst, userid,
	 * userPwd and userHuanXin.
	 */
	private SharedPreferences user() {
		return context.getSharedPreferences("user", 0);
	}

	/**
	 * Moves the main looper's clock forward by millis and runs every task due in that span, so
	 * delayed posts such as the splash timer fire at once; it does not wait for network threads,
	 * which waitFor does.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A finger swipe from right to left, as a user turns a guide page. */
	private void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		float w = pager.getWidth();
		float y = pager.getHeight() / 2f;
		// DOWN at 90% of the width, then eight MOVEs 10 ms apart, each 10% further left, then UP
		// at 90 ms; with a width of 1000 x runs 900, 800, ..., 100, a fast, long drag the pager
		// takes as a fling to the next page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			// At i = 8 the factor is 0.9 - 0.8 = 0.1, so the last MOVE lands where the UP is sent.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// Lets the settle scroll and the page-change callback finish before the caller reads
		// getCurrentItem or the dots.
		idle(1000);
	}

	@Test
	public void launchWithoutUserOpensLoginAfterThreeSecondsOrOnSkip() {
		// With the guide marked seen and no userid stored, the splash runs its timer and then
		// opens login.
		user().edit().putBoolean("isfirst", false).commit();
		SplashActivity splash = start(SplashActivity.class);
		// 2900 ms is short of the delay, so nothing has started; the next 200 ms bring it to 3100
		// and past 3000.
		idle(2900);
		assertNull(nextStarted(splash));
		idle(200);
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// A second splash proves the skip view opens login at once, with no idling at all.
		SplashActivity skipped = start(SplashActivity.class);
		skipped.findViewById(R.id.splash_skip).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(skipped).getComponent().getClassName());
	}

	@Test
	public void launchWithStoredUserOpensMainAndLogsInAgain() throws Exception {
		// The uid that account() gets from login is stored as userid, so the splash sees a
		// signed-in user.
		JSONObject body = account("13800000001", "secret1");
		user().edit().putBoolean("isfirst", false).putString("userid", body.getString("uid"))
				.putString("userPhone", "13800000001").putString("userEmail", "")
				.putString("userPwd", "secret1").commit();
		SplashActivity splash = start(SplashActivity.class);
		// The splash logs in again over HTTP; the answer stores the chat account "u1", and the app
		// then starts LoginService with that account and the stored password.
		waitFor(() -> "u1".equals(user().getString("userHuanXin", null)));
		Intent service = nextService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		assertEquals("u1", service.getStringExtra("account"));
		assertEquals("secret1", service.getStringExtra("passWord"));
		// The 3000 ms timer still runs; with a stored user it opens MainActivity instead of login.
		idle(3000);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void firstLaunchShowsTheGuideWhoseLastPageOpensLogin() {
		// No isfirst value has been written, so the splash shows the guide instead of running its
		// timer.
		SplashActivity splash = start(SplashActivity.class);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.guide_container).getVisibility());
		ViewPager pager = (ViewPager) splash.findViewById(R.id.guid_page);
		LinearLayout dots = (LinearLayout) splash.findViewById(R.id.guide_point_container);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// Only the dot of the current page is enabled: page 0 at start, page 2 after two swipes.
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		assertFalse(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(dots.getChildAt(2).isEnabled());
		// On the last page no timer opens login; only the guide button does.
		idle(3000);
		assertNull(nextStarted(splash));

		// The pager keeps several pages as children; the loop keeps the last one whose guid_btn is
		// visible, and the test expects that button to open login. If none is visible, go stays
		// null and the click fails the test.
		Button go = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			Button b = (Button) pager.getChildAt(i).findViewById(R.id.guid_btn);
			if (b.getVisibility() == View.VISIBLE) {
				go = b;
			}
		}
		go.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void logInStoresTheProfileStartsChatAndOpensMain() throws Exception {
		// The data folder is new for each test, and the check below expects this first account to
		// get userid "1".
		account("13800000002", "secret2");
		LoginActivity login = start(LoginActivity.class);
		// With empty fields the toast comes at once, without a request, so no waiting is needed.
		login.findViewById(R.id.login_login_btn).performClick();
		assertEquals(string(R.string.toast_input_account), ShadowToast.getTextOfLatestToast());

		// An unknown number and a wrong password are refused by the backend, so these toasts need
		// waitForToast.
		type(login, R.id.login_user_name, "13900000000");
		login.findViewById(R.id.login_login_btn).performClick();
		waitForToast(string(R.string.toast_account_dontexit));
		type(login, R.id.login_user_name, "13800000002");
		type(login, R.id.login_user_pwd, "wrong!");
		login.findViewById(R.id.login_login_btn).performClick();
		waitForToast(string(R.string.toast_pwd_error));

		type(login, R.id.login_user_pwd, "secret2");
		login.findViewById(R.id.login_login_btn).performClick();
		// A good login finishes the activity only after the answer has come and the profile is
		// saved.
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("1", user().getString("userid", null));
		assertEquals("13800000002", user().getString("userPhone", null));
		Intent service = nextService();
		assertEquals("u1", service.getStringExtra("account"));
		assertEquals("secret2", service.getStringExtra("passWord"));

		// The register and recovery links are checked on the same, finishing, activity; each click
		// records one start.
		login.findViewById(R.id.regist_tv).performClick();
		assertEquals(RegistActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		login.findViewById(R.id.pwd_recovery_tv).performClick();
		assertEquals(PwdrecoveryActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void registerSwitchesTabsCountsDownAndRegistersWithTheCode() {
		RegistActivity regist = start(RegistActivity.class);
		EditText name = (EditText) regist.findViewById(R.id.regist_username_et);
		TextView phoneTab = (TextView) regist.findViewById(R.id.phone_regist);
		TextView mailTab = (TextView) regist.findViewById(R.id.mailbox_regist);
		// The mail tab swaps the hint, the colour of both tabs and which seek indicator is
		// visible; the phone tab swaps them all back.
		mailTab.performClick();
		assertEquals(string(R.string.email), name.getHint().toString());
		assertEquals(Color.parseColor("#0072a5"), mailTab.getCurrentTextColor());
		assertEquals(Color.parseColor("#808080"), phoneTab.getCurrentTextColor());
		assertEquals(View.INVISIBLE, regist.findViewById(R.id.regist_seek).getVisibility());
		assertEquals(View.VISIBLE, regist.findViewById(R.id.regist_seek2).getVisibility());
		phoneTab.performClick();
		assertEquals(string(R.string.phone), name.getHint().toString());
		assertEquals(Color.parseColor("#0072a5"), phoneTab.getCurrentTextColor());
		assertEquals(Color.parseColor("#808080"), mailTab.getCurrentTextColor());
		assertEquals(View.VISIBLE, regist.findViewById(R.id.regist_seek).getVisibility());
		assertEquals(View.INVISIBLE, regist.findViewById(R.id.regist_seek2).getVisibility());

		Button code = (Button) regist.findViewById(R.id.regist_getverification_btn);
		// An empty account gives its toast at once, without a request.
		code.performClick();
		assertEquals(string(R.string.toast_input_account), ShadowToast.getTextOfLatestToast());
		// Prefix of the countdown text, which reads e.g. refresh_code + "(59)".
		String counting = string(R.string.refresh_code) + "(";
		type(regist, R.id.regist_username_et, "13800000011");
		code.performClick();
		// The countdown starts at 59 once the code request answers, and the button takes no clicks
		// while it runs.
		waitFor(() -> code.getText().toString().equals(counting + "59)"));
		assertFalse(code.isClickable());
		// 58 idles of one second take the text from 59 down to 59 - 58 = 1; one more second
		// restores the plain label and clickability.
		for (int second = 1; second < 59; second++) {
			idle(1000);
		}
		assertEquals(counting + "1)", code.getText().toString());
		idle(1000);
		assertEquals(string(R.string.verification_code), code.getText().toString());
		assertTrue(code.isClickable());
		// Once the countdown has ended, a request for another number starts a new one at 59.
		type(regist, R.id.regist_username_et, "13800000012");
		code.performClick();
		waitFor(() -> code.getText().toString().equals(counting + "59)"));

		type(regist, R.id.regist_new_pwd_et, "secret1");
		type(regist, R.id.regist_sure_pwd_et, "secret1");
		// A wrong code "x" is refused with error_105; codeFor returns the code the backend issued
		// for the number.
		type(regist, R.id.regist_Verification_code, "x");
		regist.findViewById(R.id.regiest_btn).performClick();
		waitForToast(string(R.string.error_105));
		type(regist, R.id.regist_Verification_code, backend.codeFor("13800000012"));
		regist.findViewById(R.id.regiest_btn).performClick();
		waitForToast(string(R.string.success));
		assertEquals(LoginActivity.class.getName(), nextStarted(regist).getComponent().getClassName());
	}

	@Test
	public void recoverySendsPhoneOrEmailAndStoresTheNewPassword() throws Exception {
		PwdrecoveryActivity recovery = start(PwdrecoveryActivity.class);
		// An unknown phone and an unknown email both give error_113; the toast is reset between
		// them so the second wait cannot pass on the first toast.
		type(recovery, R.id.recovery_username, "13900000000");
		recovery.findViewById(R.id.recovery_getverification_btn).performClick();
		waitForToast(string(R.string.error_113));
		ShadowToast.reset();
		type(recovery, R.id.recovery_username, "nobody@example.com");
		recovery.findViewById(R.id.recovery_getverification_btn).performClick();
		waitForToast(string(R.string.error_113));

		account("13800000021", "secret1");
		type(recovery, R.id.recovery_username, "13800000021");
		type(recovery, R.id.recovery_verification_code, backend.codeFor("13800000021"));
		type(recovery, R.id.recovery_new_pwd_et, "secret2");
		type(recovery, R.id.recovery_sure_pwd_et, "secret3");
		// The request queue's sequence number moves by exactly one, so the click with unequal
		// passwords still adds a single request to MyApplication.queue besides showing its toast.
		int before = MyApplication.queue.getSequenceNumber();
		recovery.findViewById(R.id.recovery_login_btn).performClick();
		assertEquals(string(R.string.toast_different_pwd), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, MyApplication.queue.getSequenceNumber());
		type(recovery, R.id.recovery_sure_pwd_et, "secret2");
		recovery.findViewById(R.id.recovery_login_btn).performClick();
		waitFor(recovery::isFinishing);
		// The new password is stored in prefs, and logging in to the backend with it proves the
		// backend changed it too.
		assertEquals("secret2", user().getString("userPwd", null));
		assertEquals("13800000021", post("user/login", "login_name", "13800000021", "u_pwd", "secret2", "key", "k")
				.getJSONObject("body").getString("u_phone"));
	}
}
