package com.QUASANIA.icam.app.fuction;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager as tall as its tallest page, for use with wrap_content.
 */
public class WrapContentHeightViewPager extends ViewPager {
	private int mPagesHeight;

	public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass adds the pages, so the tallest can be found.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (height != mPagesHeight) {
			// Pages come only once the pager is attached; a list that measured its rows before that
			// keeps the old height until asked to lay out again.
			mPagesHeight = height;
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
