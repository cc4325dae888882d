/*
 * Plays a video file, whose path arrives in the launching intent, on a full-screen SurfaceView
 * through a VideoDecoderThread, with a play/pause button, elapsed and total time labels and a
 * progress bar. The decoder is built in onCreate but is only opened and started in surfaceCreated,
 * once a Surface exists, and it is closed in surfaceDestroyed; a failed open leaves the field
 * null, which the play button checks. The decoder reports back through refreshHandler, which
 * updates the time label and progress or finishes the activity. A touch toggles the control bars,
 * and a daemon thread asks MainHandler to hide them after five seconds without a touch. The
 * surface is sized from the video and screen dimensions on creation and again on configuration
 * changes.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.common.ScaleTool;
import com.QUASANIA.icam.app.common.VideoDecoderThread;
import com.QUASANIA.icam.app.fuction.NoTouchSeekBar;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class PlayerVideoActivity extends Activity implements
		SurfaceHolder.Callback {

	private SurfaceView surfaceView;
	private boolean isPause = false;
	/**
	 * Fallback size used to lay out the surface when the decoder fails to open; it is replaced by
	 * the decoder's own dimensions on success.
	 */
	private int videoWidth = 1920, videoHeight = 1080;
	private Timer timer;
	private ImageView play;
	private final String TAG = "main";
	private TextView back;
	private int currentPosition = 0;
	private String play_path = "";
	private int totalTime = 0;
	private TextView currentTime;
	private TextView duration;
	private TextView file_path;
	private int currentPlayTime = 0;
	/**
	 * Total length in whole seconds, set in surfaceCreated; the progress computation divides the
	 * playback position by it.
	 */
	private long duratuion = 0;
	private VideoDecoderThread mVideoDecoder;
	private CountTimeThread mCountTimeThread;
	private int screentHeight;
	private int screentWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The first layout uses the screen size held by GlobalApp; onConfigurationChanged later
		// replaces it with the live display metrics.
		screentWidth = GlobalApp.getInstance().SCREEN_WIDTH;
		screentHeight = GlobalApp.getInstance().SCREEN_HEIGHT;
		setContentView(R.layout.video_play_layout);
		surfaceView = (SurfaceView) findViewById(R.id.surface1);
		surfaceView.getHolder().addCallback(this);
		Intent intent = getIntent();
		play_path = intent
				.getStringExtra("download_video_play_path");
		// The decoder is only constructed here and cannot be opened until surfaceCreated supplies
		// a Surface. refreshHandler is already non-null because field initializers run before
		// onCreate.
		mVideoDecoder = new VideoDecoderThread();
		mVideoDecoder.setHandler(refreshHandler);
		control_layout = (RelativeLayout) findViewById(R.id.control_layout);
		top_back = (RelativeLayout) findViewById(R.id.top_back);
		back = (TextView) findViewById(R.id.common_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Log.e(TAG, play_path + "");
		seekBar = (NoTouchSeekBar) findViewById(R.id.seekBar);
		play = (ImageView) findViewById(R.id.play);
		play_layout = (LinearLayout) findViewById(R.id.play_layout);
		play_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the decoder is dropped when the file could not be opened
				if (mVideoDecoder == null) {
					return;
				}
				if (isPause) {
					play.setImageResource(R.drawable.pause);
					mVideoDecoder.rePlay();
					isPause = false;
				} else {
					play.setImageResource(R.drawable.play);
					isPause = true;
					mVideoDecoder.Pause();
				}
			}
		});
		currentTime = (TextView) findViewById(R.id.current_time);
		duration = (TextView) findViewById(R.id.durtion);
		file_path = (TextView) findViewById(R.id.file_path);
		file_path.setText(play_path);
		seekBar.setProgress(0);
		// Starts the auto-hide countdown, so the controls disappear about five seconds after
		// opening unless they are touched.
		startCountTimeThread();
		if (timer == null) {
			timer = new Timer();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mVideoDecoder != null) {
			boolean ret = mVideoDecoder.init(holder.getSurface(), play_path);
			if (ret) {
				videoHeight = mVideoDecoder.VIDEO_HEIGHT;
				videoWidth = mVideoDecoder.VIDEO_WIDTH;
				mVideoDecoder.start();
				// Divides the decoder's duration by one million to get seconds. For example,
				// 125000000 becomes 125, which cal shows as "02:05".
				duratuion = mVideoDecoder.duration / 1000 / 1000;
				// The bar works in percent, matching the 0 to 100 values computed in
				// refreshHandler.
				seekBar.setMax(100);
				String value = cal(duratuion);
				duration.setText(value);
			} else {
				// With the decoder dropped, the play button and surfaceDestroyed skip it, and the
				// layout below still runs with the default 1920x1080 size.
				mVideoDecoder = null;
			}
		}
		// The surface takes the width and height of the rect that ScaleTool derives from the video
		// and screen sizes, and it is centered in its FrameLayout parent.
		Rect rect = ScaleTool.getScaledPosition(videoWidth, videoHeight, screentWidth, screentHeight);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
		layoutParams.gravity = Gravity.CENTER;
		surfaceView.setLayoutParams(layoutParams);
		play.setImageResource(R.drawable.pause);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG, "-------------surfaceDestroyed ------");
		if (mVideoDecoder != null) {
			mVideoDecoder.close();
		}
	}

	/**
	 * Formats seconds as mm:ss, e.g. 125 gives "02:05", or from one hour as hh:mm:ss, e.g. 3725
	 * gives "01:02:05"; zero or negative input gives "00:00".
	 */
	public static String cal(float second) {
		String timeStr = null;
		float hour = 0, minute = 0;

		if (second <= 0) {
			return "00:00";
		} else {
			// Minutes stay fractional and unitFormat truncates them. For example, 125 s gives
			// minute 2.08, shown as "02", and a remainder of 5, shown as "05".
			minute = second / 60;
			if (minute < 60) {
				second = second % 60;
				String mi = unitFormat(minute);
				if (mi != null && mi.equals("60")) {
					mi = "00";
				}
				String se = unitFormat(second);
				if (se != null && se.equals("60")) {
					se = "00";
				}
				timeStr = mi + ":" + se;
			} else {
				// Reached only from 3600 s up. For example, 3725 gives hour 1.03, minute 62.08 %
				// 60 = 2.08 and second 3725 % 60 = 5, which truncate to "01:02:05".
				hour = minute / 60;
				if (hour >= 1) {
					timeStr = unitFormat(hour) + ":" + unitFormat(minute % 60) + ":" + unitFormat(second % 60);
				}
			}
		}
		return timeStr;
	}

	public static String unitFormat(float value) {
		String retStr;
		// Truncates the fraction and pads 0 to 9 with a leading zero, so 5.9 gives "05". Values of
		// 10 and above, and negatives, are printed as their truncated integer with no padding.
		if (value >= 0 && value < 10) {
			retStr = "0" + Integer.toString((int) value);
		} else {
			retStr = "" + Integer.toString((int) value);
		}
		return retStr;
	}

	private RelativeLayout control_layout;
	private RelativeLayout top_back;
	private NoTouchSeekBar seekBar;
	private LinearLayout play_layout;
	/**
	 * Created while the activity is constructed on the main thread, so the decoder's messages are
	 * handled on that thread and may change views.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 30:
					// For message 30 the object is the position in milliseconds, and its whole
					// seconds feed both the label and the progress.
					long positionMs = (Long) msg.obj;
					currentPlayTime = (int) (positionMs / 1000);
					currentTime.setText(PlayerVideoActivity.cal(positionMs / 1000));
					int pro = 0;
					if (currentPlayTime == 0) {
						pro = 0;
					} else {
						// Percent of the total length, truncated. For example, 30 s of 120 s gives
						// 25.
						float temp = ((float) currentPlayTime / duratuion) * 100;
						String value = String.valueOf((int) temp);
						pro = Integer.parseInt(value);
					}
					seekBar.setProgress(pro);
					break;
				case 31:
					finish();
					break;
				default:
					break;
			}
		}
	};

	private void hide() {
		Log.d(TAG, "receive hide message.");
		// Only acts when the controls are shown, so a hide request after the user has already
		// closed them changes nothing.
		if (control_layout.getVisibility() == View.VISIBLE) {
			Log.d(TAG, "control button is visible, so hide it.");
			control_layout.setVisibility(View.GONE);
			top_back.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Any touch restarts the five-second countdown, whether it shows or hides the
			// controls.
			mCountTimeThread.reset();
			Boolean isVisible = control_layout.getVisibility() == View.VISIBLE;
			if (!isVisible) {
				control_layout.setVisibility(View.VISIBLE);
				top_back.setVisibility(View.VISIBLE);
			} else {
				control_layout.setVisibility(View.GONE);
				top_back.setVisibility(View.GONE);
			}
		}
		return super.onTouchEvent(event);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting wakes the countdown thread from its sleep, and its loop then returns.
		mCountTimeThread.interrupt();
		timer.cancel();
	}

	private void startCountTimeThread() {
		mCountTimeThread = new CountTimeThread(5);
		mCountTimeThread.start();
	}

	// Asks for the controls to be hidden once they have been shown for the given seconds without a touch.
	private class CountTimeThread extends Thread {
		private final long maxVisibleTime;
		private long startVisibleTime;

		public CountTimeThread(int second) {
			// Converts seconds to milliseconds, so 5 becomes 5000.
			maxVisibleTime = second * 1000;
			// Being a daemon, this loop, which runs until onDestroy interrupts it, does not keep the
			// process alive on its own.
			this.setDaemon(true);
		}

		public synchronized void reset() {
			startVisibleTime = System.currentTimeMillis();
		}

		public void run() {
			startVisibleTime = System.currentTimeMillis();
			while (true) {
				// Checked once per second, so a hide request comes between five and six seconds
				// after the last reset. The start time is then moved forward, so the next request
				// follows five seconds later.
				if (startVisibleTime + maxVisibleTime < System.currentTimeMillis()) {
					// Posting through mHandler moves the view change onto the main thread instead
					// of this worker thread.
					mHandler.sendHideControllMessage();
					startVisibleTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static class MainHandler extends Handler {
		private final int MSG_HIDE = 1;
		/**
		 * A message handled after the activity has been collected finds null here and is dropped.
		 */
		private WeakReference<PlayerVideoActivity> weakRef;

		public MainHandler(PlayerVideoActivity activity) {
			weakRef = new WeakReference<PlayerVideoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayerVideoActivity mainActivity = weakRef.get();
			if (mainActivity != null) {
				switch (msg.what) {
					case MSG_HIDE:
						mainActivity.hide();
						break;
				}
			}
			super.handleMessage(msg);
		}

		public void sendHideControllMessage() {
			this.obtainMessage(MSG_HIDE).sendToTarget();
		}
	}

	/**
	 * Built during construction on the main thread, so hide messages sent from the countdown
	 * thread are handled there.
	 */
	private MainHandler mHandler = new MainHandler(this);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("shao", "----------onConfigurationChanged-----------: ");
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the current display size, which reflects the new orientation, and resizes the
		// surface with the same scaling as surfaceCreated.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screentHeight = dm.heightPixels;
		screentWidth = dm.widthPixels;
		Rect rect = ScaleTool.getScaledPosition(videoWidth, videoHeight, screentWidth, screentHeight);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
		layoutParams.gravity = Gravity.CENTER;
		surfaceView.setLayoutParams(layoutParams);
	}
}
