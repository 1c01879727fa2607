/*
 * JUnit base that runs each test under Robolectric with a new temp data folder and a BackendServer
 * on the port from HttpUrls.HOST. Before each test it also resets static state (EMClient, the
 * activity list, UserUtils' singleton field, the selected car) so nothing carries over; after each
 * it stops the servers. Setup helpers post straight to the backend and store prefs as the app
 * would, in the order account or signIn, then addCar, then bindDevice, since each reads what the
 * one before stored. waitFor polls the main looper in real time so background HTTP answers can
 * reach it.
 */
package com.dranero.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.util.UserUtils;
import com.hyphenate.chat.EMClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in on HttpUrls' port with a data folder the test writes,
 * a fresh chat stand-in, and helpers that idle the main looper while answers come.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Creates a new folder for each test and deletes it afterwards, so the backend's data starts
	 * empty every time.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File data;
	protected BackendServer backend;
	private HttpServer broken;
	protected Context context;

	@Before
	public void startBackend() throws IOException {
		data = folder.newFolder("data");
		// The port comes from HOST, so the app's requests reach this server.
		backend = BackendServer.start(URI.create(HttpUrls.HOST).getPort(), data);
		EMClient.reset();
		MyApplication.activityList.clear();
		// Sets the static userUtils field to null, dropping whatever an earlier test left in it.
		ReflectionHelpers.setStaticField(UserUtils.class, "userUtils", null);
		Contact.SELECTCAR = null;
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() {
		backend.stop();
		// broken exists only once answerAll has run.
		if (broken != null) {
			broken.stop(0);
		}
	}

	/** Stops the backend; from now on every request gets body as its answer, as from a broken server. */
	protected void answerAll(String body) {
		// Both servers are stopped first to free the port; binding fails while it is still held,
		// and that error becomes an AssertionError.
		backend.stop();
		if (broken != null) {
			broken.stop(0);
		}
		try {
			broken = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(HttpUrls.HOST).getPort()), 0);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// Every path and method gets status 200 with body; the length is the UTF-8 byte count,
		// which differs from the string length for non-ASCII text.
		broken.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		broken.start();
	}

	/** Idles the main looper for ms milliseconds, while answers come. */
	protected void idleFor(long ms) {
		// Wall time, unlike the looper's own idleFor, so background threads can answer during the
		// wait.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Checks the condition before the clock, so a condition already true returns at once;
		// otherwise it runs due looper tasks, sleeps 5 ms and tries again, and after 10 s fails.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void waitForToast(String text) {
		// Only the latest toast is compared, so an earlier toast with equal text satisfies it
		// unless ShadowToast.reset ran in between.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected String string(int id) {
		return context.getString(id);
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup takes the activity through create, start and resume, so its views are laid out and
		// its first requests sent.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(context, activity));
	}

	protected Intent nextStarted(Activity activity) {
		// Takes the next recorded start off the queue, so each start is read once; null when none
		// is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	protected File write(String path, String text) throws IOException {
		// Paths are relative to the data folder; an existing file is overwritten.
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Writes a w x h PNG to file, making its folder. */
	protected void png(File file, int w, int h) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A form POST straight to the backend, for a test's own setup. */
	protected JSONObject post(String path, String... fields) throws Exception {
		// Keys are sent as they are and values URL-encoded, e.g. ("a", "x y", "b", "1") gives
		// "a=x+y&b=1".
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(HttpUrls.HOST + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, so a refused setup request fails the test.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers a phone account, stores its login as the app does, and marks the guide seen. */
	protected JSONObject signIn(String phone, String password) throws Exception {
		JSONObject body = account(phone, password);
		UserUtils.getInstance(context).saveLogin(body);
		context.getSharedPreferences("user", 0).edit().putBoolean("isfirst", false).commit();
		return body;
	}

	/**
	 * Adds a car of the signed-in user to the backend and stores it, selected, as AddCarActivity
	 * does; returns its prefs file name ("car" + carid).
	 */
	protected String addCar(String name) throws Exception {
		// Needs userid in prefs, so signIn must run first.
		String uid = context.getSharedPreferences("user", 0).getString("userid", null);
		String carid = post("car/add", "uid", uid, "carname", name, "cartype", "Sedan")
				.getJSONObject("body").getString("carid");
		// E.g. carid 3 gives "car3", which is also stored as selectcarid.
		String file = "car" + carid;
		context.getSharedPreferences(file, 0).edit().putString("carid", carid)
				.putString("carname", name).putString("cartype", "Sedan").commit();
		context.getSharedPreferences("user", 0).edit().putString("selectcarid", file).commit();
		return file;
	}

	/** Makes device mid known to the backend and binds it to the car, storing the keys as BindChezaiyi does. */
	protected void bindDevice(String carFile, String mid, String chat) throws Exception {
		// devices.txt is overwritten, so only this device, with password 123456 and chat id chat,
		// is known.
		write("devices.txt", mid + " 123456 " + chat + "\n");
		SharedPreferences car = context.getSharedPreferences(carFile, 0);
		String uid = context.getSharedPreferences("user", 0).getString("userid", null);
		post("tach/bind", "carid", car.getString("carid", null), "mid", mid, "password", "123456", "uid", uid);
		car.edit().putString("tachid", mid).putString("tachhuanxin", chat).putString("tachpwd", "123456").commit();
	}

	/** Registers a phone account with the backend and returns its login body. */
	protected JSONObject account(String phone, String password) throws Exception {
		// The code request comes first so that codeFor has a code for the registration.
		post("user/getcode", "login_name", phone, "type", "1", "sms_type", "1");
		post("user/register", "login_name", phone, "u_pwd", password, "u_pwd2", password,
				"code", backend.codeFor(phone), "type", "1");
		return post("user/login", "login_name", phone, "u_pwd", password, "key", "key").getJSONObject("body");
	}
}
