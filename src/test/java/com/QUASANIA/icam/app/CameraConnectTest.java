/*
 * Robolectric tests of joining a camera over Wi-Fi: the filtered scan list, the password prompt,
 * saving the device and opening the camera screen. The @Before method starts the stub server
 * through TestSupport, fakes a phone on "HomeNet" with five scan results, grants the location
 * permissions and stores a preference flag. Each test first opens MainFragActivity through
 * devicesTab, which blocks until the database holds three product filter rules; the scan filtering
 * and device naming the tests check depend on those rules. Asynchronous results are awaited with
 * TestSupport.waitFor: the list adapter, the next started activity and the latest toast. Several
 * tests then read the camera's date property from the SDK session to check that a timestamp was
 * set.
 */
package com.QUASANIA.icam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.QUASANIA.icam.app.Activity.AddDevicesActivity;
import com.QUASANIA.icam.app.Activity.Main;
import com.QUASANIA.icam.app.Activity.MainFragActivity;
import com.QUASANIA.icam.app.Activity.WIFIListActivity;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.controller.sdkApi.CameraProperties;
import com.QUASANIA.icam.app.controller.sdkApi.SDKSession;
import com.QUASANIA.icam.app.frag.HostedFragmentsTest;
import com.QUASANIA.icam.app.frag.MoreFragment;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {
	/**
	 * Application context, used for string resources, preferences and new DBUtil instances.
	 */
	private Context app;
	/**
	 * Kept as a field so individual tests can call setAddNetworkFailure after setup.
	 */
	private ShadowWifiManager wifi;

	@Before
	public void phoneOnHomeWifi() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		// Only the two ICAM networks are expected in the list, stronger first: ICAM-7788 at -40
		// before ICAM-DC01 at -70. The empty SSID has the strongest level, -20, so it would head
		// the list if it were not filtered out.
		wifi.setScanResults(new ArrayList<ScanResult>(Arrays.asList(scan("HomeNet", -30), scan("ICAM-DC01", -70),
				scan("", -20), scan("ICAM-7788", -40), scan("Cafe", -50))));
		// Before every test the phone reports being on HomeNet, not on any camera network.
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("HomeNet");
		wifi.setConnectionInfo(home);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// The preference key is used exactly as spelled here; a different spelling is a different
		// key.
		PreferencesUtils.saveValue(app, "hasSystemAccout", true);
	}

	/**
	 * Every fake network advertises WPA2-PSK in its capabilities, so code that checks capabilities
	 * sees each one as password-protected.
	 */
	private static ScanResult scan(String ssid, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.level = level;
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return r;
	}

	/**
	 * Blocks for up to 10 s until getProductFilter returns three rules. Tests that tap a scan
	 * result rely on those rules being loaded first.
	 */
	private MainFragActivity devicesTab() {
		MainFragActivity home = Robolectric.buildActivity(MainFragActivity.class).setup().get();
		TestSupport.waitFor(() -> new DBUtil(app).getProductFilter().size() == 3, 10000);
		return home;
	}

	/**
	 * Returns the same list once an adapter has been set, waiting up to 10 s because the scan list
	 * is not filled synchronously.
	 */
	private static ListView scanned(ListView list) {
		TestSupport.waitFor(() -> list.getAdapter() != null, 10000);
		return list;
	}

	/**
	 * Reads SSIDs in adapter order, so a list-equality check on the result also checks the sort
	 * order.
	 */
	private static List<String> ssids(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ScanResult) list.getAdapter().getItem(i)).SSID);
		}
		return names;
	}

	/**
	 * Builds the row view with getView and passes the position as both position and id, which
	 * fires the list's item-click listener the way a real tap does.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Peeks until a start is recorded, then consumes it. A later getNextStartedActivity call
	 * therefore sees only starts that happen after this one.
	 */
	private static Intent started(Activity from, long ms) {
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, ms);
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * Reads the date property through the global SDK session's property client. After a join, the
	 * tests expect eight digits, a "T", six digits and ".0".
	 */
	private static String cameraClock() {
		return SDKSession.getSession().getPropertyClient().getCurrentStringPropertyValue(CameraProperties.PROPERTY_DATE);
	}

	/**
	 * Returns the current GlobalApp user's row with this SSID, or null. Callers dereference the
	 * result directly, so a missing row fails with a NullPointerException rather than an assertion
	 * message.
	 */
	private DeviceInfo saved(String ssid) {
		for (DeviceInfo d : new DBUtil(app).getDevicesByUser(GlobalApp.getInstance().mUserName)) {
			if (d.getDeviceSSID().equals(ssid)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Drains the main looper after the click so that toasts and activity starts posted by the
	 * click are visible to the next assertion.
	 */
	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addTabListsRuleMatchesStrongestFirstAndJoinsWithDefaultPassword() {
		MainFragActivity home = devicesTab();
		home.findViewById(R.id.new_add_devices).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WIFIListActivity.class.getName(), intent.getComponent().getClassName());
		WIFIListActivity wifiList = Robolectric.buildActivity(WIFIListActivity.class, intent).setup().get();
		ListView list = scanned(wifiList.findViewById(R.id.wifi_list));
		assertEquals(Arrays.asList("ICAM-7788", "ICAM-DC01"), ssids(list));

		tap(list, 1);
		Intent main = started(wifiList, 15000);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(wifiList.isFinishing());
		assertTrue(cameraClock(), cameraClock().matches("\\d{8}T\\d{6}\\.0"));
		DeviceInfo device = saved("ICAM-DC01");
		assertEquals("Dash Cam", device.getDeviceName());
		assertEquals(1, device.getDeviceType());
		assertEquals("1234567890", device.getDevicePWD());
		assertEquals(8, device.getSEC());
		// When the list is reached from the home add button, recognitionType stays at the getValue
		// default of -1. Compare chosenKindReachesRecognitionType, where it becomes 1.
		assertEquals(-1, PreferencesUtils.getValue(app, "recognitionType", -1));

		// Main is built from the captured intent, so its labels and icon come from the extras the
		// list put there.
		Main camera = Robolectric.buildActivity(Main.class, main).setup().get();
		assertEquals("ICAM-DC01", ((TextView) camera.findViewById(R.id.camera_ssid)).getText().toString());
		assertEquals(app.getString(R.string.devices_type_dash),
				((TextView) camera.findViewById(R.id.camera_label)).getText().toString());
		assertEquals(R.drawable.logo_recoder,
				shadowOf(((ImageView) camera.findViewById(R.id.camera_icon)).getDrawable()).getCreatedFromResId());
		camera.findViewById(R.id.camera_back).performClick();
		assertTrue(camera.isFinishing());
	}

	@Test
	public void networkThatNeverJoinsIsReportedThenAsksForPassword() {
		devicesTab();
		wifi.setAddNetworkFailure();
		WIFIListActivity wifiList = Robolectric.buildActivity(WIFIListActivity.class).setup().get();
		ListView list = scanned(wifiList.findViewById(R.id.wifi_list));
		tap(list, 0);
		TestSupport.waitFor(() -> app.getString(R.string.wifipassword_fail).equals(toast()), 15000);
		assertNull(shadowOf(wifiList).getNextStartedActivity());

		tap(list, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		press(ask);
		assertEquals(app.getString(R.string.wifi_password_null), toast());

		tap(list, 0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) ask.findViewById(R.id.password)).setText("secret99");
		press(ask);
		// Right after the press, the preference for ICAM-7788 is still empty. It holds the typed
		// password only after Main has started, so the test expects the password to be stored no
		// earlier than that start.
		assertEquals("", PreferencesUtils.getValue(app, "ICAM-7788", ""));
		assertEquals(Main.class.getName(), started(wifiList, 10000).getComponent().getClassName());
		assertEquals("secret99", PreferencesUtils.getValue(app, "ICAM-7788", ""));
		assertEquals("secret99", saved("ICAM-7788").getDevicePWD());
	}

	@Test
	public void chosenKindReachesRecognitionType() {
		devicesTab();
		AddDevicesActivity chooser = Robolectric.buildActivity(AddDevicesActivity.class).setup().get();
		chooser.findViewById(R.id.item_auto).performClick();
		WIFIListActivity wifiList = Robolectric.buildActivity(WIFIListActivity.class,
				shadowOf(chooser).getNextStartedActivity()).setup().get();
		tap(scanned(wifiList.findViewById(R.id.wifi_list)), 0);
		started(wifiList, 15000);
		assertEquals(1, PreferencesUtils.getValue(app, "recognitionType", -1));
	}

	@Test
	public void savedDeviceConnectsOrIsReported() {
		DBUtil db = new DBUtil(app);
		for (String ssid : new String[] {"ICAM-5566", "ICAM-DC99"}) {
			DeviceInfo d = new DeviceInfo();
			d.setDeviceSSID(ssid);
			d.setDevicePWD("1234567890");
			d.setSEC(8);
			d.setUserName("");
			db.addDevices(d);
		}
		MainFragActivity home = devicesTab();
		ListView list = home.findViewById(R.id.all_devices_list);
		// Header rows shift adapter positions, so the first device sits at index
		// getHeaderViewsCount rather than 0.
		int first = list.getHeaderViewsCount();
		assertEquals("ICAM-5566", ((DeviceInfo) list.getAdapter().getItem(first)).getDeviceSSID());
		tap(list, first);
		Main camera = Robolectric.buildActivity(Main.class, started(home, 15000)).setup().get();
		assertEquals("ICAM-5566", ((TextView) camera.findViewById(R.id.camera_ssid)).getText().toString());
		assertTrue(cameraClock().matches("\\d{8}T\\d{6}\\.0"));

		// The same list then fails for ICAM-DC99: a no_connect_openwifi toast within 20 s and no
		// new activity. The earlier start was already consumed by started, so null here means
		// nothing new was started.
		wifi.setAddNetworkFailure();
		tap(list, first + 1);
		TestSupport.waitFor(() -> app.getString(R.string.no_connect_openwifi).equals(toast()), 20000);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void addButtonNeedsLocationServiceAndPermission() {
		MainFragActivity home = devicesTab();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(false);
		home.findViewById(R.id.eidt_all_add_devices).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.open_wifi_Permission), shadowOf(offer).getMessage().toString());
		press(offer);
		// Consuming this intent keeps it from being mistaken for the permission-request start
		// checked next.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		shadowOf(location).setLocationEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		home.findViewById(R.id.eidt_all_add_devices).performClick();
		assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		home.findViewById(R.id.eidt_all_add_devices).performClick();
		assertEquals(WIFIListActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Calls devicesTab so the filter rules are loaded, then hosts MoreFragment in a plain
	 * FragmentActivity registered as GlobalApp's current app. commitNow makes sure the fragment's
	 * views exist before this method returns.
	 */
	private FragmentActivity moreFragmentHost() {
		devicesTab();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		GlobalApp.getInstance().setCurrentApp(host);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment(host)).commitNow();
		return host;
	}

	@Test
	public void moreFragmentListsAndConnects() {
		FragmentActivity host = moreFragmentHost();
		ListView list = scanned(host.findViewById(R.id.wifi_list));
		assertEquals(Arrays.asList("ICAM-7788", "ICAM-DC01"), ssids(list));
		tap(list, 0);
		assertEquals(Main.class.getName(), started(host, 15000).getComponent().getClassName());
		assertTrue(cameraClock().matches("\\d{8}T\\d{6}\\.0"));
		assertEquals(app.getString(R.string.sport_dv), saved("ICAM-7788").getDeviceName());
		assertEquals(0, saved("ICAM-7788").getDeviceType());
	}

	@Test
	@Config(shadows = HostedFragmentsTest.ShadowFailingSession.class, instrumentedPackages = "com.icatch.wificam.customer")
	public void moreFragmentReportsASessionThatKeepsThrowing() {
		tap(scanned(moreFragmentHost().findViewById(R.id.wifi_list)), 0);
		TestSupport.waitFor(() -> app.getString(R.string.wifipassword_fail).equals(toast()), 30000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
