package com.QUASANIA.icam.app.ExtendComponent;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list that measures to the height of all its rows, as MyListView does.
 */
public class DevicesListView extends MyListView {

	public DevicesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
