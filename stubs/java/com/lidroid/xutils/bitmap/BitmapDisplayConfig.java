// Stand-in for xUtils 2's com.lidroid.xutils.bitmap.BitmapDisplayConfig (xUtils 2 is served by no
// registry): only the members this app calls. The app hands the config to no display call, so it
// keeps nothing.
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

public class BitmapDisplayConfig {

	public void setLoadingDrawable(Drawable loadingDrawable) {
	}
}
