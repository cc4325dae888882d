package com.QUASANIA.icam.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Pictures by URL: decoded ones in memory, downloaded files in a folder of the app's cache.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	private ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	/**
	 * The cache kept in the fragment manager's retained fragment, made on first use, so the
	 * screens of one activity share it.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.imageCache == null) {
			retainFragment.imageCache = new ImageCache(params);
		}
		return retainFragment.imageCache;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/** The file that holds (or will hold) the download of this URL. */
	public File getDiskCacheFile(String url) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return new File(mDiskCacheDir, new BigInteger(1, md5.digest(url.getBytes("UTF-8"))).toString(16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static class ImageCacheParams {
		/** Memory cache size in kilobytes. */
		public int memCacheSize = 5 * 1024;
		public File diskCacheDir;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/** Sets the memory cache to this share of the app's largest heap. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/** Holds the cache across configuration changes. */
	public static class RetainFragment extends Fragment {
		private ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
