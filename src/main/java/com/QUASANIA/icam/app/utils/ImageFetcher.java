/*
 * Shows pictures from URLs in ImageViews. loadImage answers at once from the ImageCache memory
 * layer when it can. Otherwise it shows the loading image, records the URL the view now waits for
 * and hands the work to a pool of three threads. On that thread, fetch downloads to the cache file
 * when needed, decodes it scaled down by a power of two and puts the bitmap in memory. The result
 * is posted back to the main thread and shown only if the view still waits for that URL.
 * addImageCache has to run before loadImage, since both paths read mImageCache.
 */
package com.QUASANIA.icam.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from URLs into ImageViews off the main thread: the loading image shows first, the
 * download is kept in the ImageCache and decoded down to about the width given.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	private static final int FADE_IN_TIME = 200;
	/**
	 * Static, so every ImageFetcher shares these three threads; a fourth request waits in the
	 * queue until one finishes.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	private final Context mContext;
	private final int mImageSize;
	/**
	 * Bound to the main looper, so the decoded bitmap is set on the view from the UI thread and
	 * not from a pool thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The URL each view waits for; a recycled row drops the picture of its earlier URL. */
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();
	/**
	 * Null until addImageCache runs; loadImage with useCache true and fetch both call into it.
	 */
	private ImageCache mImageCache;
	/**
	 * Zero leaves whatever the view already shows while the fetch runs.
	 */
	private int mLoadingResId;
	private boolean mFadeInBitmap = true;

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		// Target width in pixels for decode; zero or less keeps the full size.
		mImageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setLoadingImage(int resId) {
		mLoadingResId = resId;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Shows the picture at url in imageView. With useCache false, a picture already in memory or
	 * on disk is fetched again.
	 */
	public void loadImage(final boolean useCache, final String url, final ImageView imageView) {
		// With useCache false the memory lookup is skipped, so even a bitmap already held is
		// fetched again.
		Bitmap bitmap = useCache ? mImageCache.getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			// Dropping the pending URL makes any earlier fetch for this view that is still running
			// discard its result, instead of replacing the picture set here.
			mPending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mLoadingResId != 0) {
			imageView.setImageResource(mLoadingResId);
		}
		// Replaces any earlier URL for this view, so only the newest request may show its result.
		mPending.put(imageView, url);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap fetched = fetch(useCache, url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A view reused for another URL, or served from memory in the meantime, no
						// longer maps to this url, so the bitmap is dropped here; fetch has
						// already put it in the memory cache.
						if (!url.equals(mPending.get(imageView))) {
							return;
						}
						mPending.remove(imageView);
						// Null means the fetch failed or the file did not decode, and the loading
						// image stays.
						if (fetched != null) {
							setImageBitmap(imageView, fetched);
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(boolean useCache, String url) {
		try {
			File file = mImageCache.getDiskCacheFile(url);
			// A file already on disk is reused only when useCache is true; otherwise it is
			// downloaded again.
			if (!useCache || !file.exists()) {
				download(url, file);
			}
			Bitmap bitmap = decode(file);
			if (bitmap != null) {
				mImageCache.addBitmapToMemCache(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			// Any failure (hashing, network, file or decode) is logged and turned into null, so
			// the pool thread goes on.
			Log.e(TAG, "load " + url + " failed", e);
			return null;
		}
	}

	private void download(String url, File file) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The body goes to a .part file and is renamed only after the whole stream is copied, so a
		// download cut off partway is not left under the name that fetch treats as complete.
		File part = new File(file.getPath() + ".part");
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			part.renameTo(file);
		} finally {
			connection.disconnect();
		}
	}

	/** Decodes at the largest power-of-two reduction that keeps the width at least the image size. */
	private Bitmap decode(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the size into outWidth and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		// Doubles the factor while the halved width would still reach mImageSize. With outWidth
		// 1000 and mImageSize 200, the factor goes from 1 to 2 (500 wide) to 4 (250 wide). It
		// stops there because 1000 / 8 = 125 is under 200, so the bitmap comes out 250 wide.
		while (mImageSize > 0 && options.outWidth / (options.inSampleSize * 2) >= mImageSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		// The fade starts from transparent, not from the loading image, so the loading image
		// vanishes at once and the picture fades in over FADE_IN_TIME ms.
		if (mFadeInBitmap) {
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(drawable);
			drawable.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
}
