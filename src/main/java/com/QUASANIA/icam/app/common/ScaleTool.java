package com.QUASANIA.icam.app.common;

import android.graphics.Rect;

/**
 * Fits a picture into the screen.
 */
public class ScaleTool {

	/**
	 * The largest rectangle of the picture's aspect that fits the screen, centred in it.
	 */
	public static Rect getScaledPosition(int width, int height, int screenWidth, int screenHeight) {
		int w = screenWidth;
		int h = (int) ((long) screenWidth * height / width);
		if (h > screenHeight) {
			h = screenHeight;
			w = (int) ((long) screenHeight * width / height);
		}
		int left = (screenWidth - w) / 2;
		int top = (screenHeight - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}
}
