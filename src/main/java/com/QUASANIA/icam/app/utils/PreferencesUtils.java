package com.QUASANIA.icam.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in one private preferences file, so keys share a namespace across types.
 * Reading a key as a different type than it was stored with throws ClassCastException.
 */
public class PreferencesUtils {
	private static final String config = "SportDV";

	/**
	 * 保存String类型的key
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveValue(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		// commit writes to disk on the calling thread before returning, and its success flag is
		// ignored. A null value removes the key.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 保存boolean类型的key
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveValue(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * 保存float类型的key
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveValue(Context context, String key, float value) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		sp.edit().putFloat(key, value).commit();
	}

	/**
	 * 保存int类型的key
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveValue(Context context, String key, int value) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);

		sp.edit().putInt(key, value).commit();
	}

	/**
	 * 保存long类型的key
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveValue(Context context, String key, long value) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * 获取long类型的value值
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getValue(Context context, String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		// defaultValue is returned only when the key is absent.
		return sp.getLong(key, defaultValue);
	}

	/**
	 * 获取boolean类型的value值
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static boolean getValue(Context context, String key,
			boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}

	/**
	 * 获取float类型的value值
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static float getValue(Context context, String key, float defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		return sp.getFloat(key, defaultValue);
	}

	/**
	 * 获取int类型的value值
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getValue(Context context, String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}

	/**
	 * 获取String类型的value值
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(Context context, String key,
			String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}


	/**
	 * 删除preference
	 * @param context
	 * @param key
	 */
	public static void removeKey(Context context, String key){
		SharedPreferences sp = context.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		// Removing a key that is not present changes nothing.
		sp.edit().remove(key).commit();
	}


}
