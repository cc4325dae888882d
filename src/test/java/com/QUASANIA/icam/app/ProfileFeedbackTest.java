/*
 * Robolectric tests of the profile-edit and feedback activities against the stub server, including
 * the image-pick and crop round trip. logIn, also used by other tests, creates a server account,
 * saves a matching login user and sets GlobalApp's user name and session id. expireSession flips
 * the server session's expiry so each submit path can be run once with an expired session and once
 * with a live one. tearDown clears canned replies so a "Service Unavailable" override set by one
 * test does not affect the next.
 */
package com.QUASANIA.icam.app;

import static com.QUASANIA.icam.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.QUASANIA.icam.app.Activity.FeedbackActivity;
import com.QUASANIA.icam.app.Activity.PersonalInfomationActivity;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.common.GlobalApp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileFeedbackTest {
	private final Store store = TestSupport.server().store;

	@After
	public void tearDown() {
		store.replies.clear();
	}

	/**
	 * The stored profile values here are the ones the profile test later expects to see in the
	 * edit fields.
	 */
	public static Store.Account logIn(Store store, String name) {
		Store.Account a = store.addAccount(name, "secret1", name + "@mail.example", "1");
		UserInfo u = new UserInfo();
		u.setUsername(name);
		u.setType("1");
		u.setUseEmail(a.email);
		u.setNickname("Sammy");
		u.setFullName("Sam Lee");
		u.setAddress("1 Main St");
		u.setPhoneNumber("5550100");
		u.setSessionID(store.newSession(name));
		new DBUtil(RuntimeEnvironment.getApplication()).saveLoginUserInfo(u);
		GlobalApp.getInstance().mUserName = name;
		GlobalApp.getInstance().sessionId = u.getSessionID();
		return a;
	}

	private static void waitForToast(int text) {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/**
	 * Writes a blank square JPEG of the given side length, creating parent directories. Pick
	 * results use 400 pixels and crop outputs 200, so the two files differ.
	 */
	private static File jpg(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/**
	 * An expiry of 0 marks the session as expired, and Long.MAX_VALUE keeps it valid.
	 */
	private void expireSession(boolean expired) {
		store.sessions.get(GlobalApp.getInstance().sessionId).expires = expired ? 0 : Long.MAX_VALUE;
	}

	@Test
	public void profileEditNeedsSessionAndStoresEditAndCroppedPhoto() throws Exception {
		store.reset();
		PersonalInfomationActivity activity = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
		activity.findViewById(R.id.eidt_all_add_devices).performClick();
		waitForToast(R.string.no_login);
		assertEquals(View.GONE, activity.findViewById(R.id.edit_layout).getVisibility());

		Store.Account a = logIn(store, "sam");
		activity = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
		String[] values = {"Sammy", "Sam Lee", "sam@mail.example", "1 Main St", "5550100"};
		int[] shown = {R.id.number_info, R.id.name_info, R.id.email_info, R.id.address_info, R.id.photo_info};
		int[] edits = {R.id.edit_number_info, R.id.edit_name_info, R.id.editemail_info, R.id.edit_address_info, R.id.edit_photo_info};
		activity.findViewById(R.id.eidt_all_add_devices).performClick();
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], ((TextView) activity.findViewById(shown[i])).getText().toString());
			assertEquals(values[i], ((EditText) activity.findViewById(edits[i])).getText().toString());
		}
		((EditText) activity.findViewById(R.id.edit_number_info)).setText("Samuel");

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Picking an image must start ACTION_GET_CONTENT. Returning a file must then start a crop
		// of that same path with an EXTRA_OUTPUT target.
		activity.findViewById(R.id.iv_image).performClick();
		ShadowActivity sa = shadowOf(activity);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = jpg(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"), 400);
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals(picked.getPath(), crop.getData().getPath());
		// A 200-pixel JPEG is written at the crop's EXTRA_OUTPUT path before the crop returns
		// RESULT_OK. The upload check below compares against this file.
		File cropped = jpg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200);
		sa.receiveResult(crop, Activity.RESULT_OK, null);

		// With the session expired, saving must toast submit_session_fail, change nothing on the
		// server, upload no picture and keep the activity open.
		expireSession(true);
		activity.findViewById(R.id.edit_set_button).performClick();
		waitForToast(R.string.submit_session_fail);
		assertEquals("", a.nickname);
		assertTrue(store.pictures.isEmpty());
		assertFalse(activity.isFinishing());

		// With a live session, saving must finish the activity. The server must get the new
		// nickname, keep the old address and store the cropped bytes. The returned iconUrl must
		// also be written to the local login row.
		expireSession(false);
		activity.findViewById(R.id.edit_set_button).performClick();
		waitFor(activity::isFinishing, 10000);
		assertEquals("Samuel", a.nickname);
		assertEquals("1 Main St", a.address);
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), store.pictures.values().iterator().next());
		assertTrue(a.iconUrl.startsWith("http://server.example/pic/"));
		assertEquals(a.iconUrl, new DBUtil(activity).getLoginUserInfo().getIconUrl());
		assertEquals("Samuel", new DBUtil(activity).getLoginUserInfo().getNickname());
		assertEquals("[]", store.plain.toString());
	}

	@Test
	public void feedbackSentEmptyRefusedAndSessionExpired() {
		store.reset();
		logIn(store, "sam");
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		View send = activity.findViewById(R.id.eidt_all_add_devices);
		((EditText) activity.findViewById(R.id.feedback_et)).setText("  ");
		send.performClick();
		waitForToast(R.string.no_thing);

		((EditText) activity.findViewById(R.id.feedback_et)).setText("Videos stutter");
		((EditText) activity.findViewById(R.id.feedback_contact)).setText("555 0100");
		expireSession(true);
		send.performClick();
		waitForToast(R.string.submit_session_fail);
		assertFalse(activity.isFinishing());

		expireSession(false);
		send.performClick();
		waitFor(activity::isFinishing, 10000);
		assertEquals(activity.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.feedback.size());
		assertEquals("sam", store.feedback.get(0).get("username"));
		assertEquals("Videos stutter", store.feedback.get(0).get("message"));
		assertEquals("555 0100", store.feedback.get(0).get("contact"));
		assertEquals("[]", store.plain.toString());
	}

	@Test
	public void rotatedPhotoPickedIsLeftAsItWas() throws Exception {
		PersonalInfomationActivity activity = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.iv_image).performClick();
		ShadowActivity sa = shadowOf(activity);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		File picked = jpg(new File(Environment.getExternalStorageDirectory(), "DCIM/turned.jpg"), 400);
		ExifInterface exif = new ExifInterface(picked.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		byte[] before = Files.readAllBytes(picked.toPath());
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertArrayEquals(before, Files.readAllBytes(picked.toPath()));
		assertEquals("com.android.camera.action.CROP", sa.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void profileEditNeedsStoredUserAndSaveEndsSpinnerOnBadReply() {
		store.reset();
		GlobalApp.getInstance().sessionId = "s1";
		PersonalInfomationActivity activity = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
		activity.findViewById(R.id.eidt_all_add_devices).performClick();
		waitForToast(R.string.no_login);

		logIn(store, "sam");
		store.replies.put("/editUserInfo.php", "Service Unavailable");
		activity = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
		activity.findViewById(R.id.eidt_all_add_devices).performClick();
		activity.findViewById(R.id.edit_set_button).performClick();
		waitForToast(R.string.submit_fail);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void feedbackWithoutSessionOrWithBadReplyEndsSpinner() {
		store.reset();
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.feedback_et)).setText("Videos stutter");
		activity.findViewById(R.id.eidt_all_add_devices).performClick();
		waitForToast(R.string.no_login);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		logIn(store, "sam");
		store.replies.put("/feedback.php", "Service Unavailable");
		activity.findViewById(R.id.eidt_all_add_devices).performClick();
		waitForToast(R.string.submit_fail);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}
}
