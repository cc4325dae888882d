package com.QUASANIA.icam.app.fuction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that only shows progress: touches do not move it.
 */
public class NoTouchSeekBar extends SeekBar {

	public NoTouchSeekBar(Context context) {
		super(context);
	}

	public NoTouchSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoTouchSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
