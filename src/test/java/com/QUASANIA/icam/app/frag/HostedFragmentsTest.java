/*
 * Hosts single fragments of the app inside a bare FragmentActivity built fresh for each test. The
 * tests check what the fragments show, which activities their links start, which toasts they
 * raise, and that each is restored after the activity is recreated as on rotation. Network-backed
 * views are checked by polling the main looper through TestSupport.waitFor while the stub backend
 * answers from other threads. A shadow of the camera SDK session that always throws drives the two
 * device tabs' connect paths to their failure toast, and one test calls MessageAdapter directly to
 * check row reuse.
 */
package com.QUASANIA.icam.app.frag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.QUASANIA.icam.app.Activity.LoginActivity;
import com.QUASANIA.icam.app.Activity.WIFIListActivity;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.MessageInfo;
import com.QUASANIA.icam.app.Data.Messages;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.TestSupport;
import com.QUASANIA.icam.app.adapter.MessageAdapter;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.utils.ImageCache;
import com.QUASANIA.icam.app.utils.ImageFetcher;
import com.icatch.wificam.customer.ICatchWificamSession;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostedFragmentsTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own activity,
	 * already created, started and resumed by setup().
	 */
	private ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
	private FragmentActivity activity = controller.get();

	private void host(Fragment fragment) {
		// commitNow adds the fragment to the content frame synchronously. Idling the looper
		// afterwards runs whatever the fragment posted while creating its views.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pictureWidth(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.message_pic)).getDrawable();
		// -1 marks a picture that is not yet a bitmap, so the wait below keeps polling until both
		// rows hold their images.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static ListView messagesWithPictures(FragmentActivity activity) {
		ListView messages = activity.findViewById(R.id.message_listview);
		// Waits up to ten seconds for an adapter, exactly two visible rows, and a bitmap width of
		// 4 in each row's picture.
		TestSupport.waitFor(() -> messages.getAdapter() != null && messages.getChildCount() == 2
				&& pictureWidth(messages.getChildAt(0)) == 4 && pictureWidth(messages.getChildAt(1)) == 4, 10000);
		return messages;
	}

	@Test
	public void newDevicesFragmentShowsDevicesAndMessagesWithPictures() {
		TestSupport.server();
		GlobalApp.getInstance().mUserName = "alice";
		DeviceInfo d = new DeviceInfo();
		d.setDeviceSSID("ICAM-DC01");
		d.setUserName("alice");
		// With alice as the current user and one device saved under her, the list shows one entry
		// and the no-devices link stays hidden.
		new DBUtil(activity).addDevices(d);
		host(new NewAllDevicesFragment(activity));

		ListView devices = activity.findViewById(R.id.devices_list_listview);
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.no_devies).getVisibility());

		ListView messages = messagesWithPictures(activity);
		// The two rows' titles are checked in order, and only after both pictures have loaded.
		assertEquals("Welcome", ((TextView) messages.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
		assertEquals("New version", ((TextView) messages.getChildAt(1).findViewById(R.id.message_title)).getText().toString());
	}

	@Test
	public void noDevicesLinkOpensAddFlow() {
		// The user nobody has no saved devices, so the link shows. GPS is enabled and fine
		// location is granted before hosting, and the link's tap is then expected to start
		// WIFIListActivity, which the activity shadow records.
		GlobalApp.getInstance().mUserName = "nobody";
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host(new NewAllDevicesFragment(activity));

		View link = activity.findViewById(R.id.no_devies);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		assertEquals(WIFIListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutFragmentLoginRowAndPersonalRow() {
		host(new AboutFragment(activity));
		activity.findViewById(R.id.myself_vip_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.personal_information).performClick();
		// The personal row only raises a toast, which is read back through ShadowToast.
		assertEquals("正在实现中,请稍候...", ShadowToast.getTextOfLatestToast());
	}

	/** Hosts the fragment, then lets the system rebuild the activity as after a rotation. */
	private FragmentActivity recreated(Fragment fragment) {
		host(fragment);
		// recreate destroys the activity and builds a new one from saved state. The new activity's
		// fragment manager must hold a fragment of the same class in the content frame. The
		// activity field still points at the destroyed activity, so callers use the returned one.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fragment.getClass(), controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
		return controller.get();
	}

	@Test
	public void aboutFragmentComesBackAfterRotation() {
		recreated(new AboutFragment(activity)).findViewById(R.id.personal_information).performClick();
		assertEquals("正在实现中,请稍候...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mySelfFragmentComesBackAfterRotation() {
		FragmentActivity again = recreated(new MySelfFragment(activity));
		again.findViewById(R.id.eken_msg_center).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.tip).getVisibility());
	}

	@Test
	public void moreFragmentComesBackAfterRotationAndScans() {
		// Before hosting, GlobalApp's current app and an empty Wi-Fi scan list are set. After
		// recreation, the watermark row has to turn visible within ten seconds.
		GlobalApp.getInstance().setCurrentApp(activity);
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
		View watermark = recreated(new MoreFragment(activity)).findViewById(R.id.watermark_layout);
		TestSupport.waitFor(() -> watermark.getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void newDevicesFragmentComesBackAfterRotation() {
		TestSupport.server();
		GlobalApp.getInstance().mUserName = "nobody";
		FragmentActivity again = recreated(new NewAllDevicesFragment(activity));
		assertEquals(View.VISIBLE, again.findViewById(R.id.no_devies).getVisibility());
		// The restored fragment's replies and pictures land before the next test starts.
		messagesWithPictures(again);
	}

	@Test
	public void emptyMessageRowDropsTheRecycledRowsTexts() {
		ImageFetcher fetcher = new ImageFetcher(activity, 320);
		fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "images"));
		ArrayList<Messages> data = new ArrayList<Messages>();
		for (int i = 0; i < 2; i++) {
			data.add(new Messages());
			data.get(i).setMessageInfoList(new ArrayList<MessageInfo>());
		}
		MessageInfo info = new MessageInfo();
		info.setmImageUrl("file:///none.png");
		info.setmMessageTitle("Welcome");
		info.setmDesc("Hello");
		data.get(0).getMessageInfoList().add(info);
		MessageAdapter adapter = new MessageAdapter(activity, data, fetcher);
		// The row built for position 0 is passed back as the convertView for position 1, whose
		// Messages has no MessageInfo. The Welcome and Hello texts set for the first row must be
		// cleared to empty strings.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.message_title)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.message_desc)).getText().toString());
	}

	/** A camera whose session never opens: every attempt throws. */
	@Implements(value = ICatchWificamSession.class, isInAndroidSdk = false)
	public static class ShadowFailingSession {
		@Implementation
		protected boolean prepareSession() {
			throw new IllegalStateException("no camera");
		}
	}

	private void failsAfterTenTries(Runnable connect) {
		// Runs the connect call, then waits up to twenty seconds for the no_connect_openwifi
		// toast; that toast is the only outcome checked.
		connect.run();
		TestSupport.waitFor(() -> activity.getString(R.string.no_connect_openwifi).equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	@Test
	@Config(shadows = ShadowFailingSession.class, instrumentedPackages = "com.icatch.wificam.customer")
	public void devicesTabReportsASessionThatKeepsThrowing() {
		TestSupport.server();
		// Both device fragments go through the same path here: hosting, then connecting to
		// ICAM-DC01 while every session prepare throws.
		AllDevicesFragment devices = new AllDevicesFragment(activity);
		host(devices);
		failsAfterTenTries(() -> devices.connectSportDVDevices("ICAM-DC01"));
	}

	@Test
	@Config(shadows = ShadowFailingSession.class, instrumentedPackages = "com.icatch.wificam.customer")
	public void newDevicesTabReportsASessionThatKeepsThrowing() {
		TestSupport.server();
		NewAllDevicesFragment devices = new NewAllDevicesFragment(activity);
		host(devices);
		failsAfterTenTries(() -> devices.connectSportDVDevices("ICAM-DC01"));
	}
}
