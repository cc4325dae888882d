package com.QUASANIA.icam.app.common;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes the video track of a local file onto a Surface at its own pace.
 * Posts what=30 with the shown frame's position in ms (Long) and what=31 at the end of the track.
 */
public class VideoDecoderThread extends Thread {
	private static final String TAG = "VideoDecoderThread";
	private static final String VIDEO = "video/";
	private static final long TIMEOUT_US = 10000;

	public int VIDEO_WIDTH;
	public int VIDEO_HEIGHT;
	/** length of the video track in microseconds */
	public long duration;

	private MediaExtractor mExtractor;
	private MediaCodec mDecoder;
	private Handler mHandler;
	private volatile boolean eosReceived;
	private boolean isPause;
	private long startMs;

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Opens the file's first video track and starts a decoder for it on the surface.
	 * Returns false when the file has no video track that can be read and decoded.
	 */
	public boolean init(Surface surface, String filePath) {
		eosReceived = false;
		mExtractor = new MediaExtractor();
		try {
			mExtractor.setDataSource(filePath);
			for (int i = 0; i < mExtractor.getTrackCount(); i++) {
				MediaFormat format = mExtractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith(VIDEO)) {
					mExtractor.selectTrack(i);
					VIDEO_WIDTH = format.getInteger(MediaFormat.KEY_WIDTH);
					VIDEO_HEIGHT = format.getInteger(MediaFormat.KEY_HEIGHT);
					if (format.containsKey(MediaFormat.KEY_DURATION)) {
						duration = format.getLong(MediaFormat.KEY_DURATION);
					}
					mDecoder = MediaCodec.createDecoderByType(mime);
					mDecoder.configure(format, surface, null, 0);
					mDecoder.start();
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot decode " + filePath, e);
		}
		if (mDecoder != null) {
			mDecoder.release();
			mDecoder = null;
		}
		mExtractor.release();
		return false;
	}

	@Override
	public void run() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean isInput = true;
		boolean first = true;
		try {
			while (!eosReceived) {
				holdWhilePaused();
				if (isInput) {
					int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
					if (inIndex >= 0) {
						ByteBuffer buffer = mDecoder.getInputBuffer(inIndex);
						int sampleSize = mExtractor.readSampleData(buffer, 0);
						if (sampleSize < 0) {
							mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isInput = false;
						} else {
							mDecoder.queueInputBuffer(inIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
							mExtractor.advance();
						}
					}
				}
				int outIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outIndex >= 0) {
					boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					boolean show = !end || info.size > 0;
					long positionMs = info.presentationTimeUs / 1000;
					if (show) {
						if (first) {
							startMs = System.currentTimeMillis() - positionMs;
							first = false;
						}
						// show each frame at its presentation time
						long sleepMs = positionMs - (System.currentTimeMillis() - startMs);
						if (sleepMs > 0) {
							Thread.sleep(sleepMs);
						}
					}
					mDecoder.releaseOutputBuffer(outIndex, show);
					if (show) {
						send(30, Long.valueOf(positionMs));
					}
					if (end) {
						send(31, null);
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "decoding stopped", e);
		}
		mDecoder.stop();
		mDecoder.release();
		mExtractor.release();
	}

	private void send(int what, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	/** Waits while paused; the time spent paused moves the frame clock on. */
	private synchronized void holdWhilePaused() throws InterruptedException {
		if (!isPause) {
			return;
		}
		long begin = System.currentTimeMillis();
		while (isPause && !eosReceived) {
			wait();
		}
		startMs += System.currentTimeMillis() - begin;
	}

	public synchronized void Pause() {
		isPause = true;
	}

	public synchronized void rePlay() {
		isPause = false;
		notifyAll();
	}

	/** Stops decoding; the thread releases the decoder and the file. */
	public synchronized void close() {
		eosReceived = true;
		notifyAll();
	}
}
