/*
 * Robolectric checks of a splash that starts with an ad already stored. Its picture replaces the
 * default launch image, and a tap opens its link in a browser. Without a tap, home opens after the
 * show time, and the server's newer launch settings replace the stored ones.
 */
package com.QUASANIA.icam.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.QUASANIA.icam.app.Data.AdBean;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.LaunchInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.TestSupport;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchAdTest {
	private static final String LINK = "http://api.camera-service.example/files/welcome.html";

	/**
	 * Saves recognitionType 0, launch info with version "1" and show times "1", and an ad_type_dv
	 * ad with picture and link, then starts the splash.
	 */
	private ADActivity splashWithAd() {
		TestSupport.server();
		PreferencesUtils.saveValue(RuntimeEnvironment.getApplication(), "recognitionType", 0);
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
		LaunchInfo info = new LaunchInfo();
		info.setmVersion("1");
		info.setmShowTimes("1");
		db.addLaunchInfo(info);
		AdBean bean = new AdBean();
		bean.setmParentType("ad_type_dv");
		bean.setmPicUrl("http://api.camera-service.example/files/msg1.png");
		bean.setmContentUrl(LINK);
		db.addADBean(bean);
		return Robolectric.buildActivity(ADActivity.class).setup().get();
	}

	@Test
	public void storedAdShowsItsPictureThenHomeAfterShowTime() {
		final ADActivity splash = splashWithAd();
		final ImageView image = splash.findViewById(R.id.content_imageview);
		final int defaultWidth = splash.getResources().getDrawable(R.drawable.default_launch).getIntrinsicWidth();
		// Drawables are compared by intrinsic width, so the ad counts as shown once the view holds
		// something not as wide as default_launch.
		TestSupport.waitFor(() -> {
			Drawable shown = image.getDrawable();
			return shown != null && shown.getIntrinsicWidth() != defaultWidth;
		}, 10000);
		TestSupport.waitFor(() -> splash.isFinishing(), 5000);
		assertEquals(MainFragActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		DBUtil db = new DBUtil(splash);
		// The stored version "1" becomes "2", and the dv ad's picture becomes launch_dv.png once
		// the server has answered.
		TestSupport.waitFor(() -> "2".equals(db.getLaunchInfo().getmVersion()), 5000);
		assertTrue(db.getADBean("ad_type_dv").getmPicUrl().endsWith("/launch_dv.png"));
	}

	@Test
	public void tapOnAdOpensItsLinkAndFinishesSplash() {
		final ADActivity splash = splashWithAd();
		final ImageView image = splash.findViewById(R.id.content_imageview);
		// The link is kept as the image's tag, so its presence shows the ad has been applied to
		// the view.
		TestSupport.waitFor(() -> LINK.equals(image.getTag()), 5000);
		image.performClick();
		Intent browser = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(LINK, browser.getDataString());
		assertTrue(splash.isFinishing());
	}

}
