package com.QUASANIA.icam.app.controller;

import android.util.SparseArray;

import com.QUASANIA.icam.app.Data.UIInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;

/**
 * The label, short label and icon of each kind of device (0 sport DV, 1 dash cam, 2 special,
 * -1 unknown), as the camera screen shows them.
 */
public class UIDisplayResource {
	private static UIDisplayResource instance;
	private SparseArray<UIInfo> devicesUIInfo = new SparseArray<UIInfo>();

	public static void createInstance() {
		instance = new UIDisplayResource();
	}

	public static UIDisplayResource getinstance() {
		return instance;
	}

	public void initUIDisplayResource() {
		addUIInfo(0, R.string.camera_short_dv, R.drawable.logo_dv);
		addUIInfo(1, R.string.camera_short_dash, R.drawable.logo_recoder);
		addUIInfo(2, R.string.camera_short_special, R.drawable.logo_recoder);
		addUIInfo(-1, R.string.camera_short_unknown, 0);
	}

	private void addUIInfo(int type, int shortLabel, int icon) {
		GlobalApp app = GlobalApp.getInstance();
		devicesUIInfo.put(type, new UIInfo(app.devicesDefaultName(type), app.getString(shortLabel), icon));
	}

	/** Any type without its own entry shows as unknown. */
	public UIInfo getUIInfo(int type) {
		return devicesUIInfo.get(type, devicesUIInfo.get(-1));
	}
}
