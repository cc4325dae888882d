package com.QUASANIA.icam.app.common;

import android.content.Context;
import android.os.Build;

import com.QUASANIA.icam.app.utils.PreferencesUtils;

import java.util.UUID;

/** The phone's identity as the backend sees it. */
public class SystemPropertyUtils {
	private static final String UUID_KEY = "devicesUuid";

	/** A stable id of this install, made once and kept in the preferences. */
	public static String getDevicesUuid(Context context) {
		String uuid = PreferencesUtils.getValue(context, UUID_KEY, "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			PreferencesUtils.saveValue(context, UUID_KEY, uuid);
		}
		return uuid;
	}

	/** API 23 and up give apps no hardware serial; the install's id serves there too. */
	public static String getDevicesUUIDForVersion6(Context context) {
		return getDevicesUuid(context);
	}

	public static String getDevicesName(Context context) {
		return Build.MODEL;
	}
}
