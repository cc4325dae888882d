/*
 * Robolectric tests of sign-up, login, password reminders, start reports and the automatic system
 * account, run against the stub server from TestSupport. Each test seeds or reads the server's
 * Store (accounts, devices, sessions, mails, reports). A test may put a canned body in
 * store.replies for a path to force a bad answer, and tearDown clears those. Replies arrive in the
 * background, so results are awaited with waitFor or waitForToast rather than read at once.
 */
package com.QUASANIA.icam.app;

import static com.QUASANIA.icam.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.QUASANIA.icam.app.Activity.ADActivity;
import com.QUASANIA.icam.app.Activity.LoginActivity;
import com.QUASANIA.icam.app.Activity.MainFragActivity;
import com.QUASANIA.icam.app.Activity.MyselfRegister;
import com.QUASANIA.icam.app.Activity.NewLoginActivity;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Store store;

	@Before
	public void setUp() {
		// Each test starts with store.reset() on the server's store; tests that need an account
		// seed one with addBob.
		store = TestSupport.server().store;
		store.reset();
	}

	@After
	public void tearDown() {
		// Canned replies must not outlast the test that set them, or later requests to that path
		// in other tests would get the bad body too.
		store.replies.clear();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void waitForToast(int text) {
		final String expected = RuntimeEnvironment.getApplication().getString(text);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The toast record is reset after a match, so the next wait cannot be satisfied by this
		// same toast.
		ShadowToast.reset();
	}

	private void addBob() {
		// bob logs in with secret1 and has type "1". His one camera ICAM-BOB carries the Wi-Fi
		// password that the login tests expect back as the saved device's SSID and password.
		store.addAccount("bob", "secret1", "bob@example.com", "1");
		Store.Device cam = new Store.Device();
		cam.unique = "ICAM-BOB";
		cam.dName = "Bob cam";
		cam.wifiPwd = "12345678";
		cam.owner = "bob";
		store.devices.put(cam.unique, cam);
	}

	@Test
	public void deviceReportSentAtEveryStart() {
		// Starting the splash sends a report keyed by the app's unique id, holding the app
		// version, phone model and SDK level.
		Robolectric.buildActivity(ADActivity.class).setup();
		final String appid = GlobalApp.getInstance().mDevicesUnquenedID;
		waitFor(() -> store.reports.containsKey(appid), 10000);
		Map<String, Object> report = store.reports.get(appid);
		assertEquals("1.0.10", report.get("appver"));
		assertEquals(Build.MODEL, report.get("phone"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), String.valueOf(report.get("os")));

		// Clearing the reports and starting again shows the report is sent on every start and not
		// just the first, while the plain record stays empty.
		store.reports.clear();
		Robolectric.buildActivity(ADActivity.class).setup();
		waitFor(() -> store.reports.containsKey(appid), 10000);
		assertEquals("[]", store.plain.toString());
	}

	@Test
	public void registerDoneNameTakenAndRefusals() {
		// A valid sign-up finishes the screen and stores type "1" with the typed password.
		MyselfRegister done = register("alice", "pass1234", "pass1234", "alice@example.com");
		waitForToast(R.string.register_ok);
		assertTrue(done.isFinishing());
		assertEquals("1", store.users.get("alice").type);
		assertEquals("pass1234", store.users.get("alice").password);

		// A taken name shows usernama_occupy, keeps the screen open and leaves the first account's
		// email unchanged.
		MyselfRegister taken = register("alice", "other123", "other123", "x@example.com");
		waitForToast(R.string.usernama_occupy);
		assertFalse(taken.isFinishing());
		assertEquals("alice@example.com", store.users.get("alice").email);

		// The next four are refused with no waiting, since the toast is read straight after the
		// tap. They are a two-letter name, a two-letter password, passwords that differ, and an
		// email without @.
		register("al", "pass1234", "pass1234", "al@example.com");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.username_put_wrong), ShadowToast.getTextOfLatestToast());
		register("carol", "pw", "pw", "carol@example.com");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_wrong_again), ShadowToast.getTextOfLatestToast());
		register("carol", "pass1234", "pass4321", "carol@example.com");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sure_password), ShadowToast.getTextOfLatestToast());
		register("carol", "pass1234", "pass1234", "carol.example.com");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_wrong_again), ShadowToast.getTextOfLatestToast());
	}

	private static MyselfRegister register(String name, String password, String again, String email) {
		// A new activity is built for each call, so no field carries over from an earlier attempt;
		// callers check isFinishing on the one returned.
		MyselfRegister a = Robolectric.buildActivity(MyselfRegister.class).setup().get();
		type(a, R.id.name, name);
		type(a, R.id.password, password);
		type(a, R.id.sure_password, again);
		type(a, R.id.email, email);
		tap(a, R.id.register);
		return a;
	}

	@Test
	public void newLoginSavesUserAndDevicesRefusesBadOnesAndRefillsName() {
		addBob();
		ActivityController<NewLoginActivity> c = Robolectric.buildActivity(NewLoginActivity.class).setup();
		NewLoginActivity a = c.get();
		// An unknown name and a wrong password both give user_not, and neither creates a session.
		type(a, R.id.new_login_name, "nobody");
		type(a, R.id.new_login_password, "secret1");
		tap(a, R.id.new_login_activity_register);
		waitForToast(R.string.user_not);
		type(a, R.id.new_login_name, "bob");
		type(a, R.id.new_login_password, "wrong1");
		tap(a, R.id.new_login_activity_register);
		waitForToast(R.string.user_not);
		assertTrue(store.sessions.isEmpty());

		((CheckBox) a.findViewById(R.id.cb_remember_passsword)).setChecked(true);
		// With remember checked, the right password finishes the screen. It saves bob and a
		// session the server knows in the local database, sets the app's session id, and stores
		// his camera.
		type(a, R.id.new_login_password, "secret1");
		tap(a, R.id.new_login_activity_register);
		waitFor(a::isFinishing, 10000);
		UserInfo saved = new DBUtil(a).getLoginUserInfo();
		assertEquals("bob", saved.getUsername());
		assertEquals("bob", store.sessions.get(saved.getSessionID()).username);
		assertEquals(saved.getSessionID(), GlobalApp.getInstance().sessionId);
		List<DeviceInfo> devices = new DBUtil(a).getDevicesByUser("bob");
		assertEquals(1, devices.size());
		assertEquals("ICAM-BOB", devices.get(0).getDeviceSSID());
		assertEquals("12345678", devices.get(0).getDevicePWD());

		// After the screen is destroyed, a new one refills the name and the checkbox from what was
		// remembered.
		c.pause().stop().destroy();
		NewLoginActivity again = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		assertEquals("bob", ((EditText) again.findViewById(R.id.new_login_name)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_remember_passsword)).isChecked());
	}

	@Test
	public void newLoginPasswordShownAndHidden() {
		// The remember flag alone, with no saved user, leaves the name field empty.
		PreferencesUtils.saveValue(RuntimeEnvironment.getApplication(), "CheckBox", true);
		NewLoginActivity a = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		assertEquals("", ((EditText) a.findViewById(R.id.new_login_name)).getText().toString());
		EditText password = a.findViewById(R.id.new_login_password);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The eye button switches the password from hidden to shown, and a second tap hides it
		// again.
		tap(a, R.id.new_login_password_photo);
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		tap(a, R.id.new_login_password_photo);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void loginActivityLogsInAndRefusesWrongPassword() {
		addBob();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.phone_name_email_ed, "bob");
		type(a, R.id.login_password_ed, "wrong1");
		// Unlike NewLoginActivity, this screen tells a wrong password (password_error) apart from
		// an unknown name (user_not).
		tap(a, R.id.login_start_btn);
		waitForToast(R.string.password_error);
		type(a, R.id.phone_name_email_ed, "nobody");
		tap(a, R.id.login_start_btn);
		waitForToast(R.string.user_not);

		// Success finishes the screen and saves user, session and camera as the other login screen
		// does.
		type(a, R.id.phone_name_email_ed, "bob");
		type(a, R.id.login_password_ed, "secret1");
		tap(a, R.id.login_start_btn);
		waitFor(a::isFinishing, 10000);
		UserInfo saved = new DBUtil(a).getLoginUserInfo();
		assertEquals("bob", saved.getUsername());
		assertEquals("bob", store.sessions.get(saved.getSessionID()).username);
		assertEquals("ICAM-BOB", new DBUtil(a).getDevicesByUser("bob").get(0).getDeviceSSID());
		assertEquals("[]", store.plain.toString());
	}

	private static void forgot(Activity a, int name, int button) {
		// A known name gives forget_pwd_success and an unknown one gives forget_pwd_fail.
		type(a, name, "bob");
		tap(a, button);
		waitForToast(R.string.forget_pwd_success);
		type(a, name, "nobody");
		tap(a, button);
		waitForToast(R.string.forget_pwd_fail);
	}

	@Test
	public void forgotPasswordOnBothScreens() {
		addBob();
		forgot(Robolectric.buildActivity(NewLoginActivity.class).setup().get(), R.id.new_login_name, R.id.new_login_forget);
		forgot(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.phone_name_email_ed, R.id.forgetpwd);
		// Four requests in all leave two mails, the second one to bob's address.
		assertEquals(2, store.mails.size());
		assertEquals("bob@example.com", store.mails.get(1));
	}

	@Test
	public void systemAccountMadeAtFirstStartAndNotAgain() {
		// A first start goes from the splash to the home screen, and with no account yet a system
		// account is made.
		ADActivity splash = Robolectric.buildActivity(ADActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
		Intent home = shadowOf(splash).getNextStartedActivity();
		Robolectric.buildActivity(MainFragActivity.class, home).setup();
		final String unique = GlobalApp.getInstance().mDevicesUnquenedID;
		// Waits until both the session id and mTotal are set.
		waitFor(() -> GlobalApp.getInstance().sessionId != null && GlobalApp.getInstance().mTotal != null, 10000);
		UserInfo saved = new DBUtil(splash).getLoginUserInfo();
		Store.Account account = store.users.get(saved.getUsername());
		// The system account has type "0" both on the server and locally, and is tied to this
		// phone's unique id.
		assertEquals("0", account.type);
		assertEquals("0", saved.getType());
		assertEquals(unique, account.unique);
		assertEquals(saved.getSessionID(), GlobalApp.getInstance().sessionId);

		// mTotal is cleared and home is opened again. It is filled anew while the store still
		// holds one session, so no second system login happened.
		GlobalApp.getInstance().mTotal = null;
		Robolectric.buildActivity(MainFragActivity.class, home).setup();
		waitFor(() -> GlobalApp.getInstance().mTotal != null, 10000);
		assertEquals("1", GlobalApp.getInstance().mTotal);
		assertEquals(1, store.sessions.size());
		assertEquals("[]", store.plain.toString());
	}

	private void badReply(String path, String body, Activity a, int button, int toast) {
		// Sets body as the canned reply for path and taps the button. It then expects the toast,
		// the progress dialog gone and the screen still open.
		store.replies.put(path, body);
		tap(a, button);
		waitForToast(toast);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void loginActivityEndsSpinnerOnBadOrUnknownReply() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.phone_name_email_ed, "bob");
		type(a, R.id.login_password_ed, "secret1");
		// A body that is not JSON and JSON with resultCode 10009 both end in network_fail. The
		// session id s1 carried in the second reply is not taken.
		badReply("/login.php", "Service Unavailable", a, R.id.login_start_btn, R.string.network_fail);
		badReply("/login.php", "{\"resultCode\":\"10009\",\"sessionId\":\"s1\",\"seesionTime\":\"t\",\"deviceInfo\":[],\"userInfo\":"
				+ "{\"fullName\":\"\",\"email\":\"\",\"address\":\"\",\"phoneNumber\":\"\",\"nickname\":\"\",\"type\":\"1\",\"iconUrl\":\"\",\"uid\":\"1\"}}",
				a, R.id.login_start_btn, R.string.network_fail);
		assertNull(GlobalApp.getInstance().sessionId);
	}

	@Test
	public void newLoginAndRegisterEndSpinnerOnBadReply() {
		NewLoginActivity a = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		type(a, R.id.new_login_name, "bob");
		type(a, R.id.new_login_password, "secret1");
		// The same holds for NewLoginActivity with a body holding only a resultCode. A sign-up
		// that gets a bad body then ends with register_fail and the dialog dismissed.
		badReply("/login.php", "Service Unavailable", a, R.id.new_login_activity_register, R.string.network_fail);
		badReply("/login.php", "{\"resultCode\":\"10001\"}", a, R.id.new_login_activity_register, R.string.network_fail);
		store.replies.put("/user_register.php", "Service Unavailable");
		register("carol", "pass1234", "pass1234", "carol@example.com");
		waitForToast(R.string.register_fail);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void systemAccountTriedAgainAfterReplyWithoutUser() {
		// A success reply with no user data: the session id s1 is taken, but hasSystemAccout stays
		// false.
		store.replies.put("/defaultLogin.php", "{\"resultCode\":\"200\",\"sessionId\":\"s1\",\"seesionTime\":\"t\"}");
		MainFragActivity a = Robolectric.buildActivity(MainFragActivity.class).setup().get();
		waitFor(() -> "s1".equals(GlobalApp.getInstance().sessionId), 10000);
		assertFalse(PreferencesUtils.getValue(a, "hasSystemAccout", false));
		// Once the canned reply is gone, the next start makes the account, sets the flag and saves
		// a user of type "0".
		store.replies.clear();
		Robolectric.buildActivity(MainFragActivity.class).setup();
		waitFor(() -> PreferencesUtils.getValue(a, "hasSystemAccout", false), 10000);
		assertEquals("0", new DBUtil(a).getLoginUserInfo().getType());
	}
}
