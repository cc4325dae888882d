package com.QUASANIA.icam.app.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The app's log folder on external storage, beside the camera SDK's.
 */
public class WriteLogToDevice {
	private static final String TAG = "WriteLogToDevice";
	private static final String LOG_FOLDER = "/IcatchWifiCamera_APP_Log";

	/** Makes the log folder if it is missing. */
	public static void initConfiguration() {
		File folder = new File(Environment.getExternalStorageDirectory().toString() + LOG_FOLDER);
		if (!folder.exists() && !folder.mkdirs()) {
			Log.e(TAG, "cannot make " + folder);
		}
	}
}
