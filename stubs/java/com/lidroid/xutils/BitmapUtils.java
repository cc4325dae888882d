// Stand-in for xUtils 2's com.lidroid.xutils.BitmapUtils (xUtils 2 is served by no registry):
// only the members this app calls; display hands on to xUtils 3's image loader.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import org.xutils.x;

public class BitmapUtils {

	public BitmapUtils(Context context) {
	}

	/** Shows the picture at uri (a URL or a file path) in container, loaded off the main thread. */
	public void display(ImageView container, String uri) {
		x.image().bind(container, uri);
	}
}
