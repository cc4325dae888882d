package com.QUASANIA.icam.app.fuction;

import android.content.Context;

import com.QUASANIA.icam.app.utils.PreferencesUtils;

/**
 * Remembers the camera the phone has just joined, for the camera screen.
 */
public class CameraAwake {
	private static final String CAMERA_SSID = "cameraAwakeSSID";
	private Context context;

	public CameraAwake(Context context) {
		this.context = context;
	}

	/** Keeps the SSID of the network the phone is on now. */
	public void saveSsid() {
		PreferencesUtils.saveValue(context, CAMERA_SSID, new WifiCheck().getSSID());
	}

	public String getSsid() {
		return PreferencesUtils.getValue(context, CAMERA_SSID, "");
	}
}
