/*
 * Robolectric tests of the video player screen. start passes a file path, fixes the screen size
 * and hands the screen a surface. The media comes from a shadow extractor and decoder registered
 * in each test. Tests check the surface size taken from the video's shape, the duration and time
 * text, pause and resume, and controls that hide after five seconds. They also check that an
 * audio-only file plays nothing and that its countdown thread ends with the screen.
 */
package com.QUASANIA.icam.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.TestSupport;
import com.QUASANIA.icam.app.common.GlobalApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerVideoActivityTest.TimedExtractor.class)
public class PlayerVideoActivityTest {

	/** A phone's extractor gives each sample its time; here samples are one second apart. */
	@Implements(MediaExtractor.class)
	public static class TimedExtractor extends ShadowMediaExtractor {
		private long sampleTimeUs;

		@Implementation
		protected boolean advance() {
			sampleTimeUs += 1000000;
			return super.advance();
		}

		@Implementation
		protected long getSampleTime() {
			return sampleTimeUs;
		}
	}

	private ActivityController<PlayerVideoActivity> controller;

	private PlayerVideoActivity start(String path) {
		// A 1000 by 600 screen fixes the sizes that assertSurface checks.
		GlobalApp.SCREEN_WIDTH = 1000;
		GlobalApp.SCREEN_HEIGHT = 600;
		Intent intent = new Intent().putExtra("download_video_play_path", path);
		controller = Robolectric.buildActivity(PlayerVideoActivity.class, intent).setup();
		PlayerVideoActivity activity = controller.get();
		SurfaceView view = activity.findViewById(R.id.surface1);
		final Surface surface = new Surface(new SurfaceTexture(0));
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		// Robolectric's SurfaceView makes no real surface, so each registered callback gets
		// surfaceCreated with a holder that returns the surface built here.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return activity;
	}

	private static void assertSurface(PlayerVideoActivity activity, int width, int height) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.findViewById(R.id.surface1).getLayoutParams();
		assertEquals(width, params.width);
		assertEquals(height, params.height);
		assertEquals(Gravity.CENTER, params.gravity);
	}

	private static int icon(PlayerVideoActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Lets ms of time pass by waiting on a condition that only becomes true at the end.
	 */
	private static void idle(long ms) {
		final long end = System.currentTimeMillis() + ms;
		TestSupport.waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	@Test
	public void playsTheVideoTrackUntilItEnds() {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
		// 64,000,000 µs is 64 s, shown as 01:04.
		format.setLong(MediaFormat.KEY_DURATION, 64000000L);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/DCIM/clip.mp4"), format, new byte[4 * 64]);
		// 256 bytes of track data and a decoder that copies input to output with 64-byte buffers.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
		PlayerVideoActivity activity = start("/sdcard/DCIM/clip.mp4");
		// A 640 by 480 video on a 600-high screen is scaled to 600 × 640 / 480 = 800 wide and
		// centered.
		assertSurface(activity, 800, 600);
		assertEquals("01:04", ((TextView) activity.findViewById(R.id.durtion)).getText().toString());
		TextView time = activity.findViewById(R.id.current_time);
		SeekBar bar = activity.findViewById(R.id.seekBar);
		// With samples one second apart, the time reaches 00:01 and the seek bar reaches 1.
		TestSupport.waitFor(() -> "00:01".equals(time.getText().toString()), 5000);
		assertEquals(1, bar.getProgress());

		// A tap pauses: the button shows the play icon and the time stays the same over 1.5 s.
		activity.findViewById(R.id.play_layout).performClick();
		assertEquals(R.drawable.play, icon(activity));
		idle(1500);
		String held = time.getText().toString();
		idle(1500);
		assertEquals(held, time.getText().toString());
		assertFalse(activity.isFinishing());

		// A second tap resumes with the pause icon, and at the end the screen finishes on 00:03
		// with progress 4.
		activity.findViewById(R.id.play_layout).performClick();
		assertEquals(R.drawable.pause, icon(activity));
		TestSupport.waitFor(activity::isFinishing, 5000);
		assertEquals("00:03", time.getText().toString());
		assertEquals(4, bar.getProgress());
	}

	@Test
	public void touchTogglesControlsThatHideAfterFiveSeconds() {
		PlayerVideoActivity activity = start("/sdcard/DCIM/none.mp4");
		View controls = activity.findViewById(R.id.control_layout);
		View top = activity.findViewById(R.id.top_back);
		// The controls start shown, so the first touch hides the controls and top bar and the
		// second touch shows them.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
		assertEquals(View.GONE, controls.getVisibility());
		assertEquals(View.GONE, top.getVisibility());
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
		long shown = System.currentTimeMillis();
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, top.getVisibility());
		// They hide on their own, no sooner than 4900 ms after being shown.
		TestSupport.waitFor(() -> controls.getVisibility() == View.GONE, 8000);
		assertEquals(View.GONE, top.getVisibility());
		assertTrue(System.currentTimeMillis() - shown >= 4900);
	}

	@Test
	public void fileWithoutVideoTrackKeepsDefaultSizeAndPlaysNothing() throws Exception {
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/DCIM/voice.m4a"),
				MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[64]);
		PlayerVideoActivity activity = start("/sdcard/DCIM/voice.m4a");
		// With no video track the surface keeps the default 1000 by 562, the same as 1000 × 9 / 16
		// with the fraction dropped.
		assertSurface(activity, 1000, 562);
		// A tap on play leaves the pause icon, the duration reads 00:00, and the screen does not
		// finish.
		activity.findViewById(R.id.play_layout).performClick();
		idle(500);
		assertEquals(R.drawable.pause, icon(activity));
		assertEquals("00:00", ((TextView) activity.findViewById(R.id.durtion)).getText().toString());
		assertFalse(activity.isFinishing());

		// The countdown thread is read by reflection and must stop within 3 s of the screen being
		// destroyed.
		Thread countdown = ReflectionHelpers.getField(activity, "mCountTimeThread");
		controller.pause().stop().destroy();
		countdown.join(3000);
		assertFalse(countdown.isAlive());
	}
}
