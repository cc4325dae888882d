/*
 * Robolectric tests of DBUtil against the SportDV.db file: device rows keyed by SSID with soft and
 * hard deletes, the single login-user row, messages grouped with their child entries, banners and
 * ads, and the upgrade from a version 3 schema. The raw helper opens the same file directly, so a
 * test can seed tables before DBUtil touches the file or inspect tables and the version
 * afterwards. Each test works through a new DBUtil on the application context.
 */
package com.QUASANIA.icam.app.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.QUASANIA.icam.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Creates the databases directory first, because SQLite cannot create the file when its parent
	 * directory is absent. Callers must close the returned handle.
	 */
	private SQLiteDatabase raw() {
		File file = ctx.getDatabasePath("SportDV.db");
		file.getParentFile().mkdirs();
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	/**
	 * Marks the row HASSYNCTRUE, so it stays out of getDeviceInfosNoSYNC until something changes
	 * it.
	 */
	private static DeviceInfo device(String ssid, String name) {
		DeviceInfo d = new DeviceInfo();
		d.setDeviceSSID(ssid);
		d.setDeviceName(name);
		d.setUserName("");
		d.setHasSYNC(DeviceInfo.HASSYNCTRUE);
		return d;
	}

	@Test
	public void devicesAreKeyedBySsidAndDeletedSoftOrHard() {
		DBUtil db = new DBUtil(ctx);
		db.addDevices(device("CAM_1", "old"));
		db.addDevices(device("CAM_1", "new"));
		List<DeviceInfo> list = db.getDevicesByUser("");
		assertEquals(1, list.size());
		assertEquals("new", list.get(0).getDeviceName());
		assertEquals(0, db.getDeviceInfosNoSYNC("").size());

		db.deleteDeviceInfo(list.get(0), false);
		// The soft-deleted row must stay hidden even when getDevicesByUser is called with a null
		// user.
		assertEquals(0, db.getDevicesByUser(null).size());
		List<DeviceInfo> unsynced = db.getDeviceInfosNoSYNC("");
		assertEquals(1, unsynced.size());
		assertEquals(DeviceInfo.HASDELETETRUE, unsynced.get(0).getHasDelete());
		assertEquals("new", unsynced.get(0).getDeviceName());

		db.deleteDeviceInfo(unsynced.get(0), true);
		assertEquals(0, db.getDeviceInfosNoSYNC("").size());

		assertTrue(db.saveDeviceInfos(Arrays.asList(device("CAM_3", "a"), device("CAM_4", "b"))));
		assertEquals(2, db.getDevicesByUser("").size());
	}

	@Test
	public void loginUserIsOneRowAndTakesUnboundDevices() {
		DBUtil db = new DBUtil(ctx);
		assertNull(db.getLoginUserInfo());
		db.addDevices(device("CAM_2", "cam"));
		UserInfo first = new UserInfo();
		first.setUsername("first");
		first.setAddress("street");
		db.saveLoginUserInfo(first);
		UserInfo user = new UserInfo();
		user.setUsername("bob");
		user.setUseEmail("bob@example.com");
		user.setmName("Pixel");
		user.setSessionID("s1");
		user.setIconUrl("http://server.example/a.png");
		user.setType("1");
		db.saveLoginUserInfo(user);

		UserInfo read = db.getLoginUserInfo();
		assertEquals("bob", read.getUsername());
		assertEquals("bob@example.com", read.getUseEmail());
		assertEquals("Pixel", read.getmName());
		assertEquals("s1", read.getSessionID());
		assertEquals("http://server.example/a.png", read.getIconUrl());
		assertEquals("1", read.getType());
		assertNull(read.getAddress());
		SQLiteDatabase raw = raw();
		assertEquals(1, DatabaseUtils.queryNumEntries(raw, "USERINFO"));
		raw.close();

		// updateDeviceInfosUserInfo moves the devices that have an empty user name, here CAM_2, to
		// bob. deleteDeviceInfoByUser then removes bob's devices.
		assertTrue(db.updateDeviceInfosUserInfo(read));
		assertEquals(0, db.getDevicesByUser("").size());
		assertEquals("CAM_2", db.getDevicesByUser("bob").get(0).getDeviceSSID());
		assertTrue(db.deleteDeviceInfoByUser(read));
		assertEquals(0, db.getDevicesByUser("bob").size());
	}

	@Test
	public void messagesBannersAndAds() {
		DBUtil db = new DBUtil(ctx);
		for (String id : new String[] {"m1", "m2"}) {
			Messages m = new Messages();
			m.setmMessageID(id);
			db.addMessages(m);
		}
		for (String url : new String[] {"u1", "u2", "u3"}) {
			MessageInfo info = new MessageInfo();
			info.setmContentUrl(url);
			info.setmParentMessageID(url.equals("u3") ? "m2" : "m1");
			db.addMessageInfo(info);
		}
		List<Messages> messages = db.getAllMessages();
		assertEquals(2, messages.size());
		for (Messages m : messages) {
			assertEquals(m.getmMessageID().equals("m1") ? 2 : 1, m.getMessageInfoList().size());
		}

		String[][] banners = {{"1", "0", "a"}, {"1", "0", "b"}, {"1", "1", "c"}};
		for (String[] b : banners) {
			BannerBean bean = new BannerBean();
			bean.setmParentType(b[0]);
			bean.setmIndex(b[1]);
			bean.setmPicUrl(b[2]);
			db.addBannerBean(bean);
		}
		assertEquals("b", db.getBannerBean("1", "0").getmPicUrl());
		assertEquals("c", db.getBannerBean("1", "1").getmPicUrl());

		String[][] ads = {{"DV", "a"}, {"DV", "b"}, {"AUTO", "c"}};
		for (String[] a : ads) {
			AdBean bean = new AdBean();
			bean.setmParentType(a[0]);
			bean.setmPicUrl(a[1]);
			db.addADBean(bean);
		}
		assertEquals("b", db.getADBean("DV").getmPicUrl());
		assertEquals("c", db.getADBean("AUTO").getmPicUrl());
	}

	@Test
	public void version3DatabaseIsUpgraded() {
		SQLiteDatabase old = raw();
		old.execSQL("CREATE TABLE com_eken_icam_sportdv_app_Data_FilterInfo (mRule TEXT PRIMARY KEY, mType TEXT, isHide TEXT)");
		old.execSQL("INSERT INTO com_eken_icam_sportdv_app_Data_FilterInfo VALUES ('SPORT_', '0', '0'), ('DASH_', '1', '1'), ('SPEC_', '2', '0')");
		old.execSQL("CREATE TABLE com_eken_icam_sportdv_app_Data_Messages (mMessageID TEXT PRIMARY KEY, mTime TEXT)");
		old.execSQL("CREATE TABLE com_eken_icam_sportdv_app_Data_MessageInfo (mContentUrl TEXT PRIMARY KEY, mParentMessageID TEXT)");
		old.setVersion(3);
		old.close();

		List<FilterInfo> rules = new DBUtil(ctx).getProductFilter();
		assertEquals(3, rules.size());
		String dash = ctx.getString(R.string.devices_type_dash);
		for (FilterInfo f : rules) {
			String[] want = f.getmRule().equals("SPORT_") ? new String[] {"0", "0", ctx.getString(R.string.sport_dv)}
					: f.getmRule().equals("DASH_") ? new String[] {"1", "1", dash} : new String[] {"2", "0", dash};
			assertEquals(want[0], f.getmType());
			assertEquals(want[1], f.getIsHide());
			assertEquals(want[2], f.getmName());
			assertEquals("0", f.getIs_edit());
		}
		SQLiteDatabase raw = raw();
		assertEquals(4, raw.getVersion());
		assertEquals(0, DatabaseUtils.longForQuery(raw,
				"SELECT count(*) FROM sqlite_master WHERE name LIKE 'com_eken_icam_sportdv_app_Data_Message%'", null));
		raw.close();
	}
}
