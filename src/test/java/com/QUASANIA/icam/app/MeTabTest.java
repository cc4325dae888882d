/*
 * A single Robolectric test of the Me tab in MainFragActivity against the stub server. It checks
 * the logged-in name, the online and total counts, and the update red dot, then follows the update
 * button through downloading an APK to an install intent. A second click made after raising the
 * installed version code must only toast already_last.
 */
package com.QUASANIA.icam.app;

import static com.QUASANIA.icam.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.QUASANIA.icam.app.Activity.MainFragActivity;
import com.QUASANIA.icam.app.common.GlobalApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

	private static String text(MainFragActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void meTabShowsCountsAndNewerVersionIsDownloadedAndInstalled() throws Exception {
		Store store = TestSupport.server().store;
		// After a reset the server knows "sam", who is logged in locally, and "ann", so both
		// counts come from these two accounts.
		store.reset();
		ProfileFeedbackTest.logIn(store, "sam");
		store.addAccount("ann", "secret1", "ann@mail.example", "1");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		MainFragActivity activity = Robolectric.buildActivity(MainFragActivity.class).setup().get();
		View rootTip = activity.findViewById(R.id.root_tip);
		// The counts load asynchronously into GlobalApp.mTotal, and root_tip is visible on the
		// home tab. Opening the Me tab must hide root_tip again.
		waitFor(() -> GlobalApp.getInstance().mTotal != null && rootTip.getVisibility() == View.VISIBLE, 10000);
		activity.findViewById(R.id.new_btn_myself).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, rootTip.getVisibility());
		assertEquals("sam", text(activity, R.id.myself_vip_login));
		// The online figure must equal store.liveAccounts, and the total is shown as "/" followed
		// by the number of server users, "/2" here.
		assertEquals(String.valueOf(store.liveAccounts()), text(activity, R.id.online_count));
		assertEquals("/" + store.users.size(), text(activity, R.id.total_count));
		View redPoint = activity.findViewById(R.id.updata_version_layout);
		assertEquals(View.VISIBLE, redPoint.getVisibility());

		activity.findViewById(R.id.eken_update).performClick();
		assertEquals(View.GONE, redPoint.getVisibility());
		// A one-element array lets the wait lambda keep the intent it matched. Starts that are not
		// ACTION_VIEW are consumed and skipped until the install intent appears.
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()), 10000);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(store.upgrade.get("name"), install[0].getData().getLastPathSegment());
		// The file the install intent points to must be byte-identical to the update.apk the stub
		// server serves.
		assertArrayEquals(Files.readAllBytes(new File(store.dataDir, "files/update.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		// With the installed version code set to 11, the same click must report already_last
		// instead of downloading again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(11);
		activity.findViewById(R.id.eken_update).performClick();
		assertEquals(app.getString(R.string.already_last), ShadowToast.getTextOfLatestToast());
	}
}
