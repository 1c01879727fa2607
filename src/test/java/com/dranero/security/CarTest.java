/*
 * Drives the car screens under Robolectric: a signed-in user adds or edits a car in
 * AddCarActivity, picks its colour in PlusCarColorActivity, views, unbinds, deletes or configures
 * it in CarManage, and binds a device in BindChezaiyi or through the new car's bind prompt. Each
 * car lives in its own SharedPreferences file, such as car1, whose name travels between screens as
 * the filename extra, while the user file keeps the selected car's file name. Tests click real
 * views, read the intents each screen starts, and wait until asynchronous answers land. They then
 * check the stored prefs and what post answers for the same ids.
 */
package com.dranero.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranero.security.activity.AddCarActivity;
import com.dranero.security.activity.BindChezaiyi;
import com.dranero.security.activity.CarManage;
import com.dranero.security.activity.PersonalCenterActivity;
import com.dranero.security.activity.PlusCarColorActivity;
import com.dranero.security.contact.Contact;
import com.dranero.security.view.BindTachDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Add/edit car, car colour, manage car, bind device, bind prompt. */
public class CarTest extends AppCase {

	/**
	 * Mode 0 is Context.MODE_PRIVATE, so this opens the same named store the screens read and
	 * write, which lets a test see what they committed.
	 */
	private SharedPreferences prefs(String file) {
		return context.getSharedPreferences(file, 0);
	}

	/**
	 * The cast requires the id to name an EditText; setText changes the field without key events.
	 */
	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks a button of the dialog shown last. */
	private void inDialog(int id) {
		// Only the most recent dialog is searched, so the click must happen before another dialog
		// opens; an id missing from that dialog makes findViewById return null and performClick
		// throw.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * CarManage finds its car through this filename extra, not through a carid.
	 */
	private Intent manage(String file) {
		return new Intent(context, CarManage.class).putExtra("filename", file);
	}

	private int background(CarManage manage) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, which
		// tells the bound background from the unbound one.
		return shadowOf(manage.findViewById(R.id.cartach_bind_bg).getBackground()).getCreatedFromResId();
	}

	@Test
	public void addCarNeedsANameThenStoresAndSelectsItAndOffersABind() throws Exception {
		signIn("13800000011", "secret1");
		AddCarActivity add = start(AddCarActivity.class);
		assertEquals(string(R.string.add_car), text(add, R.id.title));
		// With the name empty, the save button only toasts name_cannot_null.
		add.findViewById(R.id.btn_change).performClick();
		assertEquals(string(R.string.name_cannot_null), ShadowToast.getTextOfLatestToast());

		// The padded name is read back as Falcon below, so the name is trimmed before it is
		// stored.
		type(add, R.id.car_name, " Falcon ");
		type(add, R.id.car_brand_input, "Sedan");
		type(add, R.id.car_number_input, "A123");
		type(add, R.id.car_year_input, "2014");
		add.findViewById(R.id.btn_change).performClick();
		// the new car's bind prompt: Cancel binds nothing and closes the form
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindTachDialog);
		// The success toast and the prompt both come while the form is still open; it finishes
		// only once the prompt is answered.
		assertEquals(string(R.string.success), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		inDialog(R.id.binddialog_btn_no);
		waitFor(add::isFinishing);
		assertNull(nextStarted(add));
		// The first car of a fresh account gets carid 1 and the file car1; selectcarid stores the
		// file name, not the id.
		SharedPreferences car = prefs("car1");
		assertEquals("1", car.getString("carid", null));
		assertEquals("Falcon", car.getString("carname", null));
		assertEquals("Sedan", car.getString("cartype", null));
		assertEquals("A123", car.getString("carnum", null));
		assertEquals("2014", car.getString("caryear", null));
		assertEquals("car1", prefs("user").getString("selectcarid", null));
		// The new car is also known to car/edit under carid 1, which answers errcode 0.
		assertEquals(0, post("car/edit", "carid", "1").getInt("errcode"));
	}

	@Test
	public void editFromCarManageUpdatesTheCar() throws Exception {
		signIn("13800000012", "secret1");
		String file = addCar("Old");
		// carnum is written directly so the edit form's prefill is checked against a value the
		// form never wrote; the Sedan brand read back below comes from addCar's car.
		prefs(file).edit().putString("carnum", "B7").commit();
		CarManage manage = start(CarManage.class, manage(file));
		manage.findViewById(R.id.btn_change).performClick();
		// The change button hands off to AddCarActivity with intent type edit and the carid extra,
		// and closes CarManage at once.
		Intent edit = nextStarted(manage);
		assertEquals(AddCarActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("edit", edit.getType());
		assertEquals(prefs(file).getString("carid", null), edit.getStringExtra("carid"));
		assertTrue(manage.isFinishing());

		// Reusing that same intent puts the form in edit mode: the title changes and the fields
		// are prefilled from the car's prefs.
		AddCarActivity add = start(AddCarActivity.class, edit);
		assertEquals(string(R.string.edit_car), text(add, R.id.title));
		assertEquals("Old", text(add, R.id.car_name));
		assertEquals("Sedan", text(add, R.id.car_brand_input));
		assertEquals("B7", text(add, R.id.car_number_input));
		type(add, R.id.car_name, "New");
		type(add, R.id.car_year_input, "2015");
		add.findViewById(R.id.btn_change).performClick();
		waitFor(add::isFinishing);
		assertEquals(string(R.string.success), ShadowToast.getTextOfLatestToast());
		// Only the typed fields change; carnum B7 survives the save and the edited car stays
		// selected.
		assertEquals("New", prefs(file).getString("carname", null));
		assertEquals("2015", prefs(file).getString("caryear", null));
		assertEquals("B7", prefs(file).getString("carnum", null));
		assertEquals(file, prefs("user").getString("selectcarid", null));
	}

	@Test
	public void colourTappedInTheListIsShownAndSavedByTheForm() throws Exception {
		// The picker shows this file's lines in order, so Red, Blue and Silver become rows 0, 1
		// and 2.
		write("colors.txt", "Red\nBlue\nSilver\n");
		signIn("13800000013", "secret1");
		AddCarActivity add = start(AddCarActivity.class);
		// textView1 on the form is the colour field; tapping it starts the picker for a result.
		add.findViewById(R.id.textView1).performClick();
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(PlusCarColorActivity.class.getName(), pick.intent.getComponent().getClassName());

		PlusCarColorActivity colours = start(PlusCarColorActivity.class, pick.intent);
		ListView list = (ListView) colours.findViewById(R.id.lv_plus_car_color);
		// The list fills asynchronously, so the test waits for three rows instead of checking at
		// once.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("Silver", ((TextView) list.getChildAt(2).findViewById(R.id.text_view)).getText().toString());
		// Row 1 is Blue; the picker finishes with Contact.ADD_COLOR_RESULT and a color extra.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(colours.isFinishing());
		assertEquals(Contact.ADD_COLOR_RESULT, shadowOf(colours).getResultCode());
		assertEquals("Blue", shadowOf(colours).getResultIntent().getStringExtra("color"));

		// Robolectric does not route the result back by itself, so it is delivered to the form by
		// hand.
		shadowOf(add).receiveResult(pick.intent, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
		assertEquals("Blue", text(add, R.id.textView1));
		type(add, R.id.car_name, "Falcon");
		add.findViewById(R.id.btn_change).performClick();
		// The form saves the picked colour as carcolor in car1.
		waitFor(() -> "Blue".equals(prefs("car1").getString("carcolor", null)));

		// an answer without colours leaves the list empty
		answerAll("{\"errcode\":110,\"msg\":\"busy\"}");
		PlusCarColorActivity none = start(PlusCarColorActivity.class);
		// Nothing changes when the load fails, so a fixed idle replaces waitFor before the empty
		// count is checked.
		idleFor(300);
		assertEquals(0, ((ListView) none.findViewById(R.id.lv_plus_car_color)).getCount());
	}

	@Test
	public void manageShowsTheCarUnbindsAndOffersBind() throws Exception {
		signIn("13800000014", "secret1");
		String file = addCar("Falcon");
		// carnum and caryear are set directly so every CarManage label has a known value.
		prefs(file).edit().putString("carnum", "A123").putString("caryear", "2014").commit();
		// Binds device M1 with c1 as its second key, which the car stores as tachhuanxin.
		bindDevice(file, "M1", "c1");
		CarManage manage = start(CarManage.class, manage(file));
		assertEquals("Falcon", text(manage, R.id.carmanage_car_trademark_tv));
		assertEquals("Sedan", text(manage, R.id.carmanage_car_kind_tv));
		assertEquals("A123", text(manage, R.id.textView2));
		assertEquals("2014", text(manage, R.id.car_year_tv));
		// While bound, the id label reads ID: plus tachid, and the bind button offers unbind on
		// the red background.
		assertEquals("ID:M1", text(manage, R.id.chezaiyi_id));
		assertEquals(string(R.string.unbind), text(manage, R.id.cartach_bind_text));
		assertEquals(R.drawable.clgl_bangding_red, background(manage));

		// With a device bound, the same button asks to confirm an unbind instead of opening the
		// bind screen.
		manage.findViewById(R.id.bind_chezaiyi).performClick();
		assertEquals(string(R.string.confirm_to_unbind), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		inDialog(R.id.dialog_sure);
		// The unbind answers asynchronously; the label turning back to bind marks the end, after
		// which all three device keys are gone from the car's prefs.
		waitFor(() -> string(R.string.bind).equals(text(manage, R.id.cartach_bind_text)));
		assertEquals(R.drawable.clgl_bangding_bg, background(manage));
		assertNull(prefs(file).getString("tachid", null));
		assertNull(prefs(file).getString("tachhuanxin", null));
		assertNull(prefs(file).getString("tachpwd", null));
		String uid = prefs("user").getString("userid", null);
		// Unbinding c1 from this car again now answers 601, whereas a still-bound device answers 0
		// in newCarsBindPromptBindsTheDeviceToThatCar.
		assertEquals(601, post("tach/unbind", "carid", prefs(file).getString("carid", null), "machine_id", "c1", "uid", uid).getInt("errcode"));

		// Unbound, the button starts BindChezaiyi with this car's file name.
		manage.findViewById(R.id.bind_chezaiyi).performClick();
		Intent bind = nextStarted(manage);
		assertEquals(BindChezaiyi.class.getName(), bind.getComponent().getClassName());
		assertEquals(file, bind.getStringExtra("filename"));

		manage.findViewById(R.id.huifuchuchang_container).performClick();
		Dialog reset = ShadowDialog.getLatestDialog();
		// Confirming the huifuchuchang_container dialog only closes it: no screen starts and
		// CarManage stays open.
		inDialog(R.id.dialog_sure);
		assertFalse(reset.isShowing());
		assertNull(nextStarted(manage));
		assertFalse(manage.isFinishing());

		// option_box starts checked; unchecking it writes false under Contact.ANFSTOP, and the
		// default of true in the read makes the check fail if nothing was written.
		CheckBox option = (CheckBox) manage.findViewById(R.id.option_box);
		assertTrue(option.isChecked());
		option.performClick();
		assertFalse(prefs(file).getBoolean(Contact.ANFSTOP, true));
	}

	@Test
	public void deleteUnbindsRemovesTheCarAndReopensPersonalCenter() throws Exception {
		signIn("13800000015", "secret1");
		String file = addCar("Falcon");
		bindDevice(file, "M1", "c1");
		String carid = prefs(file).getString("carid", null);
		// PersonalCenterActivity is opened first so the delete can be seen closing it.
		PersonalCenterActivity center = start(PersonalCenterActivity.class);
		CarManage manage = start(CarManage.class, manage(file));
		manage.findViewById(R.id.car_manager_delete).performClick();
		assertEquals(string(R.string.confirm_to_deletecar), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		inDialog(R.id.dialog_sure);
		// the delete waits for the unbind's answer, which comes through the main looper
		Thread.sleep(300);
		// The sleep lets the unbind's request finish while its answer still waits on the looper,
		// so car/edit still answers 0 before any delete is sent.
		assertEquals(0, post("car/edit", "carid", carid).getInt("errcode"));
		waitFor(manage::isFinishing);
		assertTrue(ShadowToast.showedToast(string(R.string.toast_deletecar_success)));
		// The unbind's ProgressDialog carries the toast_unbinding message and is searched among
		// all dialogs shown, since it need not be the latest.
		Dialog unbinding = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
				&& string(R.string.toast_unbinding).equals(shadowOf((ProgressDialog) d).getMessage().toString())).findFirst().get();
		assertFalse(unbinding.isShowing());
		// After the delete, car/delete on the same id answers 204 and the car's prefs XML under
		// shared_prefs is gone from disc.
		assertEquals(204, post("car/delete", "id", carid).getInt("errcode"));
		assertFalse(new File(context.getDataDir(), "shared_prefs/" + file + ".xml").exists());
		assertTrue(center.isFinishing());

		// The delete closes the old PersonalCenterActivity and starts a fresh one, which shows the
		// no-car label and hides the brand because the only car is gone.
		Intent reopened = nextStarted(manage);
		assertEquals(PersonalCenterActivity.class.getName(), reopened.getComponent().getClassName());
		PersonalCenterActivity again = start(PersonalCenterActivity.class, reopened);
		assertEquals(View.VISIBLE, again.findViewById(R.id.tv_personal_center_car_kind_none).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.tv_personal_center_car_trademark).getVisibility());
	}

	@Test
	public void pinBindsAtOnceAndARefusedPinDeletesTheCar() throws Exception {
		signIn("13800000016", "secret1");
		// Each line lists a device's id, password and chat key; the pin M1-123456 below is the id
		// and the password joined by a dash.
		write("devices.txt", "M1 123456 c1\n");
		String file = addCar("Falcon");
		// Started with a pin, CarManage binds at once and closes itself when the bind succeeds.
		CarManage manage = start(CarManage.class, manage(file).putExtra("pin", "M1-123456"));
		waitFor(manage::isFinishing);
		assertEquals(string(R.string.toast_bind_success), ShadowToast.getTextOfLatestToast());
		assertEquals("M1", prefs(file).getString("tachid", null));
		assertEquals("c1", prefs(file).getString("tachhuanxin", null));
		assertEquals("123456", prefs(file).getString("tachpwd", null));
		// The bound car also becomes the static Contact.SELECTCAR.
		assertEquals(file, Contact.SELECTCAR);

		String other = addCar("Heron");
		start(PersonalCenterActivity.class);
		// The unknown pin X9-000 is refused with error_702, and the car just added is then
		// deleted: its prefs lose carid and PersonalCenterActivity starts again.
		CarManage refused = start(CarManage.class, manage(other).putExtra("pin", "X9-000"));
		waitFor(refused::isFinishing);
		assertTrue(ShadowToast.showedToast(string(R.string.error_702)));
		assertTrue(ShadowToast.showedToast(string(R.string.toast_deletecar_success)));
		assertNull(prefs(other).getString("carid", null));
		assertEquals(PersonalCenterActivity.class.getName(), nextStarted(refused).getComponent().getClassName());
	}

	@Test
	public void bindStoresTheDeviceKeys() throws Exception {
		signIn("13800000017", "secret1");
		write("devices.txt", "M1 pw1 c1\n");
		String file = addCar("Falcon");
		BindChezaiyi bind = start(BindChezaiyi.class, new Intent(context, BindChezaiyi.class).putExtra("filename", file));
		type(bind, R.id.bind_czy_name, "M1");
		type(bind, R.id.bind_czy_pwd, "pw1");
		bind.findViewById(R.id.bind_czy_btn).performClick();
		waitFor(bind::isFinishing);
		assertEquals(string(R.string.toast_bind_success), ShadowToast.getTextOfLatestToast());
		assertEquals("M1", prefs(file).getString("tachid", null));
		assertEquals("c1", prefs(file).getString("tachhuanxin", null));
		// tachpwd keeps the password exactly as typed.
		assertEquals("pw1", prefs(file).getString("tachpwd", null));
	}

	@Test
	public void refusedBindsToastTheirReason() throws Exception {
		signIn("13800000018", "secret1");
		String file = addCar("Falcon");
		// Heron takes M1 first, so binding M1 to the second car meets a device that already has an
		// owner.
		bindDevice(addCar("Heron"), "M1", "c1");
		write("devices.txt", "M1 123456 c1\nM2 pw2 c2\n");
		BindChezaiyi bind = start(BindChezaiyi.class, new Intent(context, BindChezaiyi.class).putExtra("filename", file));
		// Each case pairs with the toast at the same index: unknown id M9 gives error_702, a wrong
		// password for M2 gives error_703, and M1 held by Heron gives error_209.
		String[][] cases = {{"M9", "pw2"}, {"M2", "bad"}, {"M1", "123456"}};
		int[] toasts = {R.string.error_702, R.string.error_703, R.string.error_209};
		for (int i = 0; i < cases.length; i++) {
			type(bind, R.id.bind_czy_name, cases[i][0]);
			type(bind, R.id.bind_czy_pwd, cases[i][1]);
			bind.findViewById(R.id.bind_czy_btn).performClick();
			waitForToast(string(toasts[i]));
		}
		// carid 99 exists only in these local prefs, never created through the form or addCar, and
		// binding the free M2 to it gives error_705.
		prefs("car99").edit().putString("carid", "99").commit();
		BindChezaiyi stranger = start(BindChezaiyi.class, new Intent(context, BindChezaiyi.class).putExtra("filename", "car99"));
		type(stranger, R.id.bind_czy_name, "M2");
		type(stranger, R.id.bind_czy_pwd, "pw2");
		stranger.findViewById(R.id.bind_czy_btn).performClick();
		waitForToast(string(R.string.error_705));
		// None of the refusals bound the first car or closed its screen.
		assertNull(prefs(file).getString("tachid", null));
		assertFalse(bind.isFinishing());
	}

	@Test
	public void anUnreadableBindAnswerClosesTheDialogAndBindsNothing() throws Exception {
		signIn("13800000010", "secret1");
		String file = addCar("Falcon");
		BindChezaiyi bind = start(BindChezaiyi.class, new Intent(context, BindChezaiyi.class).putExtra("filename", file));
		type(bind, R.id.bind_czy_name, "M1");
		type(bind, R.id.bind_czy_pwd, "pw1");
		// an error page, then a success without its body
		for (String answer : new String[] {"<html>Bad gateway</html>", "{\"errcode\":0}"}) {
			// The toast is reset each round so waitForToast cannot match the previous round's
			// error_200.
			ShadowToast.reset();
			answerAll(answer);
			bind.findViewById(R.id.bind_czy_btn).performClick();
			waitForToast(string(R.string.error_200));
			// Either answer closes the dialog opened by the click and toasts error_200.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertNull(prefs(file).getString("tachid", null));
		assertFalse(bind.isFinishing());
	}

	@Test
	public void newCarsBindPromptBindsTheDeviceToThatCar() throws Exception {
		signIn("13800000019", "secret1");
		write("devices.txt", "M1 pw1 c1\n");
		AddCarActivity add = start(AddCarActivity.class);
		type(add, R.id.car_name, "Falcon");
		add.findViewById(R.id.btn_change).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindTachDialog);
		// Yes closes the prompt and then the form; the form's next started intent is the bind
		// screen for the new car.
		inDialog(R.id.binddialog_btn_yes);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitFor(add::isFinishing);

		BindChezaiyi bind = start(BindChezaiyi.class, nextStarted(add));
		type(bind, R.id.bind_czy_name, "M1");
		type(bind, R.id.bind_czy_pwd, "pw1");
		bind.findViewById(R.id.bind_czy_btn).performClick();
		waitFor(bind::isFinishing);
		assertEquals("M1", prefs("car1").getString("tachid", null));
		String uid = prefs("user").getString("userid", null);
		// The unbind for carid 1 and c1 answers 0, unlike the 601 an unbound device gets in
		// manageShowsTheCarUnbindsAndOffersBind, so M1 was bound to this car.
		assertEquals(0, post("tach/unbind", "carid", "1", "machine_id", "c1", "uid", uid).getInt("errcode"));
	}
}
