/*
 * Robolectric checks of app start and of the about screen. The launcher opens the splash, which
 * ignores back, waits at least two seconds, opens home and finishes. It also stores the launch and
 * ad settings the stub server returns.
 */
package com.QUASANIA.icam.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherSplashCachesServedAdConfigThenOpensHomeAndSwallowsBack() throws Exception {
		TestSupport.server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(ADActivity.class.getName(), launch.getComponent().getClassName());
		long started = System.currentTimeMillis();
		ADActivity splash = Robolectric.buildActivity(ADActivity.class, launch).setup().get();

		// onKeyDown returns true for back, so the key is consumed and the splash stays open.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(splash.isFinishing());
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
		// Home starts no sooner than two seconds after the splash was built.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		assertEquals(MainFragActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The picture view stays empty on this start.
		assertNull(((ImageView) splash.findViewById(R.id.content_imageview)).getDrawable());

		DBUtil db = new DBUtil(splash);
		// Launch info version "2", show times "1" and both ad picture URLs are those served by the
		// stub server.
		assertEquals("2", db.getLaunchInfo().getmVersion());
		assertEquals("1", db.getLaunchInfo().getmShowTimes());
		assertTrue(db.getADBean("ad_type_dv").getmPicUrl().endsWith("/launch_dv.png"));
		assertTrue(db.getADBean("ad_type_auto").getmPicUrl().endsWith("/launch_auto.png"));
	}

	@Test
	public void aboutShowsManifestVersionAndMessageCenterOpens() throws Exception {
		MoreAboutActivity about = Robolectric.buildActivity(MoreAboutActivity.class).setup().get();
		String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The about screen shows the manifest's versionName, 1.0.10.
		assertEquals("1.0.10", versionName);
		assertEquals(versionName, ((TextView) about.findViewById(R.id.number_info)).getText().toString());

		assertFalse(Robolectric.buildActivity(MessageCenterActivity.class).setup().get().isFinishing());
	}
}
