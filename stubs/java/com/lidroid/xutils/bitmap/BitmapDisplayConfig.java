// Stand-in for xUtils 2's com.lidroid.xutils.bitmap.BitmapDisplayConfig (xUtils 2 is served by no
// registry): only the members this app calls.
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

public class BitmapDisplayConfig {
	private Drawable loadingDrawable;

	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}
}
