package com.QUASANIA.icam.app.frag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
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
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.TestSupport;
import com.QUASANIA.icam.app.common.GlobalApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostedFragmentsTest {
	private FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

	private void host(Fragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pictureWidth(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.message_pic)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void newDevicesFragmentShowsDevicesAndMessagesWithPictures() {
		TestSupport.server();
		GlobalApp.getInstance().mUserName = "alice";
		DeviceInfo d = new DeviceInfo();
		d.setDeviceSSID("ICAM-DC01");
		d.setUserName("alice");
		new DBUtil(activity).addDevices(d);
		host(new NewAllDevicesFragment(activity));

		ListView devices = activity.findViewById(R.id.devices_list_listview);
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.no_devies).getVisibility());

		ListView messages = activity.findViewById(R.id.message_listview);
		TestSupport.waitFor(() -> messages.getAdapter() != null && messages.getChildCount() == 2
				&& pictureWidth(messages.getChildAt(0)) == 4 && pictureWidth(messages.getChildAt(1)) == 4, 10000);
		assertEquals("Welcome", ((TextView) messages.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
		assertEquals("New version", ((TextView) messages.getChildAt(1).findViewById(R.id.message_title)).getText().toString());
	}

	@Test
	public void noDevicesLinkOpensAddFlow() {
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
		assertEquals("正在实现中,请稍候...", ShadowToast.getTextOfLatestToast());
	}
}
