/*
 * A Robolectric test of NewAllDevicesFragment, hosted in a plain FragmentActivity, against the
 * stub server. On open, the local devices not yet synced are sent to the logged-in account and the
 * server's messages are listed. A second fragment opened after the server stops must list the same
 * messages from storage. The finally block calls TestSupport.server() again, so later tests get a
 * server back even when an assertion fails.
 */
package com.QUASANIA.icam.app;

import static com.QUASANIA.icam.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.frag.NewAllDevicesFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MessagesSyncTest {

	private static ListView openDevices() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new NewAllDevicesFragment(activity)).commitNow();
		return activity.findViewById(R.id.message_listview);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void unsyncedDevicesSyncToAccountAndStoredMessagesShowAfterNetworkError() {
		StubServer server = TestSupport.server();
		Store store = server.store;
		store.reset();
		ProfileFeedbackTest.logIn(store, "sam");
		Store.Device held = new Store.Device();
		held.unique = "ICAM-B";
		held.owner = "ann";
		store.devices.put(held.unique, held);
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
		for (String ssid : new String[] {"ICAM-A", "ICAM-B"}) {
			DeviceInfo d = new DeviceInfo();
			d.setDeviceSSID(ssid);
			d.setDevicePWD("12345678");
			d.setUserName("sam");
			db.addDevices(d);
		}

		ListView fromServer = openDevices();
		waitFor(() -> fromServer.getAdapter() != null && db.getDeviceInfosNoSYNC("sam").isEmpty(), 10000);
		assertEquals("sam", store.devices.get("ICAM-A").owner);
		assertEquals("12345678", store.devices.get("ICAM-A").wifiPwd);
		assertEquals("ann", store.devices.get("ICAM-B").owner);
		assertEquals(1, db.getDevicesByUser("sam").size());
		List<Object> sent = store.messages.get("en");
		// One list row is expected per "en" message on the server.
		assertEquals(sent.size(), fromServer.getAdapter().getCount());
		assertEquals("[]", store.plain.toString());

		// With the server stopped, each stored row's title must equal the "message" field of the
		// last entry in that message's content list.
		server.stop();
		try {
			ListView stored = openDevices();
			waitFor(() -> stored.getAdapter() != null, 10000);
			assertEquals(sent.size(), stored.getAdapter().getCount());
			for (int i = 0; i < sent.size(); i++) {
				List<Object> content = (List<Object>) ((Map<String, Object>) sent.get(i)).get("content");
				TextView title = stored.getAdapter().getView(i, null, stored).findViewById(R.id.message_title);
				assertEquals(((Map<String, Object>) content.get(content.size() - 1)).get("message"), title.getText().toString());
			}
		} finally {
			TestSupport.server();
		}
	}
}
