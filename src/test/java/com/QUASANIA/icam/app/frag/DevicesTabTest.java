/*
 * Drives the main screen's devices tab over a local database seeded with three devices for a
 * logged-in user, with the stub backend running in the same JVM. Each test opens the tab through
 * the me and all-devices buttons, finds list rows by their Wi-Fi name, and acts on them with a
 * synthetic leftward swipe before tapping the buttons it uncovers. Assertions then read the
 * database through DBUtil and, in one test, the backend's Store, to check what renaming, deleting
 * and syncing leave behind. The last two tests check the picture strip fed from external storage
 * and the tip on the me tab.
 */
package com.QUASANIA.icam.app.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.QUASANIA.icam.app.Activity.MainFragActivity;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.ProfileFeedbackTest;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.TestSupport;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class DevicesTabTest {
	private DBUtil db;
	private MainFragActivity activity;

	@Before
	public void setUp() {
		TestSupport.server();
		GlobalApp.SCREEN_WIDTH = 320;
		GlobalApp.SCREEN_HEIGHT = 480;
		db = new DBUtil(RuntimeEnvironment.getApplication());
		UserInfo user = new UserInfo();
		user.setUsername("alice");
		user.setType("1");
		db.saveLoginUserInfo(user);
		// The three devices give distinct cases: a named synced camera, an unnamed unsynced one
		// and an unnamed synced one.
		save("ICAM-DC01", "Dash Cam", DeviceInfo.HASSYNCTRUE);
		save("ICAM-SD02", null, DeviceInfo.HASSYNCFALSE);
		save("ICAM-DC03", null, DeviceInfo.HASSYNCTRUE);
	}

	private void save(String ssid, String name, int sync) {
		DeviceInfo d = new DeviceInfo();
		d.setDeviceSSID(ssid);
		d.setDeviceName(name);
		d.setUserName("alice");
		d.setHasSYNC(sync);
		db.addDevices(d);
	}

	private void openDevicesTab() {
		activity = Robolectric.buildActivity(MainFragActivity.class).setup().get();
		// getProductFilter is filled off the main thread after the activity starts, so the tab is
		// opened only once it holds three entries, waiting up to ten seconds.
		TestSupport.waitFor(() -> db.getProductFilter().size() == 3, 10000);
		// The me button comes first, then the all-devices button, and the looper is idled after
		// each so every click's posted work runs before the next step.
		activity.findViewById(R.id.new_btn_myself).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.new_all_devices).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(String ssid) {
		ListView list = activity.findViewById(R.id.all_devices_list);
		// A one-slot array carries the match out of the lambda, which can only capture effectively
		// final locals. If two rows carry the same name the last one scanned wins, and the wait
		// fails after five seconds when none does.
		View[] row = new View[1];
		TestSupport.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView wifi = list.getChildAt(i).findViewById(R.id.device_wifi);
				if (wifi != null && ssid.equals(wifi.getText().toString())) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		}, 5000);
		return row[0];
	}

	private static void slide(View row) {
		// Example: a 320 px wide, 60 px tall row gives x 240 and y 30. The gesture moves left to
		// 180, then to 40, and lifts there, a 200 px drag that scrolls the row open.
		int x = row.getWidth() * 3 / 4, y = row.getHeight() / 2;
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 60, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x - 200, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x - 200, y, 0));
	}

	private DeviceInfo unsynced(String ssid) {
		// Returns the first entry of alice's getDeviceInfosNoSYNC list with this ssid, or null
		// when there is none.
		for (DeviceInfo d : db.getDeviceInfosNoSYNC("alice")) {
			if (ssid.equals(d.getDeviceSSID())) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void rowsSlideOpenRenameByRuleAndDeleteBySyncState() {
		openDevicesTab();
		ListView list = activity.findViewById(R.id.all_devices_list);
		// With one header view, the adapter's count of four is that header plus the three saved
		// devices.
		assertEquals(1, list.getHeaderViewsCount());
		ViewPager banner = activity.findViewById(R.id.viewpage_header);
		assertEquals(1, banner.getAdapter().getCount());
		assertNotNull(((ImageView) banner.getChildAt(0)).getDrawable());
		assertEquals(4, list.getAdapter().getCount());

		View dc01 = row("ICAM-DC01"), sd02 = row("ICAM-SD02");
		slide(dc01);
		assertTrue(dc01.getScrollX() > 0);
		slide(sd02);
		assertTrue(sd02.getScrollX() > 0);
		// Opening a second row closes the first: DC01's scroll is back to zero once SD02 slides
		// open.
		assertEquals(0, dc01.getScrollX());

		// Of these two rows, only the named, synced DC01 shows a rename button; the unnamed,
		// unsynced SD02 does not.
		assertEquals(View.GONE, sd02.findViewById(R.id.change).getVisibility());
		assertEquals(View.VISIBLE, dc01.findViewById(R.id.change).getVisibility());
		TextView name = dc01.findViewById(R.id.device_name);
		assertEquals("Dash Cam", name.getText().toString());
		slide(dc01);
		dc01.findViewById(R.id.change).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bike cam");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the positive button, the new name is in the database and DC01 now appears in the
		// no-sync list, although it was saved as synced. The row text updates and the row slides
		// shut.
		assertEquals("Bike cam", unsynced("ICAM-DC01").getDeviceName());
		assertEquals("Bike cam", ((TextView) row("ICAM-DC01").findViewById(R.id.device_name)).getText().toString());
		assertEquals(0, dc01.getScrollX());

		slide(sd02);
		sd02.findViewById(R.id.holder).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the unsynced SD02 removes its record outright, leaving the header plus two
		// rows.
		assertEquals(3, list.getAdapter().getCount());
		assertNull(unsynced("ICAM-SD02"));

		View dc03 = row("ICAM-DC03");
		slide(dc03);
		dc03.findViewById(R.id.holder).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the synced DC03 instead keeps its record, marked HASDELETETRUE and in the
		// no-sync list. getDevicesByUser and the list both leave it out, so only one device is
		// counted there.
		assertEquals(DeviceInfo.HASDELETETRUE, unsynced("ICAM-DC03").getHasDelete());
		assertEquals(1, db.getDevicesByUser("alice").size());
		assertEquals(2, list.getAdapter().getCount());
	}

	private static String heldName(Store store, String ssid) {
		// The backend changes the store from its own threads, so reads lock on it. The result is
		// owner/name, or null when the ssid is not held.
		synchronized (store) {
			Store.Device held = store.devices.get(ssid);
			return held == null ? null : held.owner + "/" + held.dName;
		}
	}

	@Test
	public void tabSendsNewRenamedAndDeletedDevicesToAccount() {
		Store store = TestSupport.server().store;
		// The backend starts empty apart from alice's login and the two devices it already holds
		// for her. SD02, known only locally, is the one the tab has to upload.
		store.reset();
		ProfileFeedbackTest.logIn(store, "alice");
		for (String ssid : new String[] {"ICAM-DC01", "ICAM-DC03"}) {
			Store.Device held = new Store.Device();
			held.unique = ssid;
			held.owner = "alice";
			store.devices.put(ssid, held);
		}
		openDevicesTab();
		// Waits up to ten seconds for SD02 to arrive on the backend under alice.
		TestSupport.waitFor(() -> heldName(store, "ICAM-SD02") != null, 10000);
		assertTrue(heldName(store, "ICAM-SD02").startsWith("alice/"));

		View dc03 = row("ICAM-DC03");
		slide(dc03);
		dc03.findViewById(R.id.holder).performClick();
		// The deletion is checked on the backend only after leaving for the me tab and reopening
		// the devices list. The wait then lasts until DC03 is no longer held.
		activity.findViewById(R.id.new_btn_myself).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.new_all_devices).performClick();
		TestSupport.waitFor(() -> heldName(store, "ICAM-DC03") == null, 10000);

		View dc01 = row("ICAM-DC01");
		slide(dc01);
		dc01.findViewById(R.id.change).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bike cam");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "alice/Bike cam".equals(heldName(store, "ICAM-DC01")), 10000);
		// store.plain stays empty through all of this, its string form being "[]".
		assertEquals("[]", store.plain.toString());
	}

	@Test
	public void photoButtonShowsFivePicturesAndSecondTapHides() throws Exception {
		// Six copies of one PNG go into the PNJ iCAM folder on external storage, the first with an
		// upper-case .JPG suffix. The strip later holds five pictures.
		File folder = new File(Environment.getExternalStorageDirectory(), "PNJ iCAM");
		folder.mkdirs();
		byte[] png = Files.readAllBytes(new File("stubs/server/data/files/msg1.png").toPath());
		for (int i = 0; i < 6; i++) {
			Files.write(new File(folder, "shot" + i + (i == 0 ? ".JPG" : ".png")).toPath(), png);
		}
		openDevicesTab();

		View dc01 = row("ICAM-DC01");
		View strip = dc01.findViewById(R.id.devices_content_control);
		ViewGroup pictures = dc01.findViewById(R.id.devices_content_layout);
		// One tap on devices_go shows the strip with five picture views at once. Their images load
		// later, so the wait is on the fifth view's drawable.
		dc01.findViewById(R.id.devices_go).performClick();
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(5, pictures.getChildCount());
		TestSupport.waitFor(() -> ((ImageView) pictures.getChildAt(4)).getDrawable() != null, 10000);

		// A second tap on the same button hides the strip again.
		dc01.findViewById(R.id.devices_go).performClick();
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void meTabMessageRowHidesTip() {
		// With isShowTip saved as true, the tip is visible on the me tab. Tapping the message
		// center hides it and stores false, which the read with default true then returns.
		PreferencesUtils.saveValue(RuntimeEnvironment.getApplication(), "isShowTip", true);
		activity = Robolectric.buildActivity(MainFragActivity.class).setup().get();
		activity.findViewById(R.id.new_btn_myself).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View tip = activity.findViewById(R.id.tip);
		assertEquals(View.VISIBLE, tip.getVisibility());

		activity.findViewById(R.id.eken_msg_center).performClick();
		assertEquals(View.GONE, tip.getVisibility());
		assertFalse(PreferencesUtils.getValue(activity, "isShowTip", true));
	}
}
