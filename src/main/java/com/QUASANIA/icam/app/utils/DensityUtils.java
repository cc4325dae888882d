/*
 * Rounds dp times screen density to the nearest pixel, so 10 dp at density 1.5 gives 15.
 */
package com.QUASANIA.icam.app.utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtils {

	public static int dip2pxForRes(Resources res, float dip) {
		return (int) (dip * res.getDisplayMetrics().density + 0.5f);
	}
}
