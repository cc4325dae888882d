package com.QUASANIA.icam.app.ExtendComponent;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list that measures to the height of all its rows, as MyListView does.
 */
public class InformationListView extends MyListView {

	public InformationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
