package com.QUASANIA.icam.app.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.FilterInfo;
import com.QUASANIA.icam.app.Data.UpdateInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import org.xutils.x;

import java.util.regex.Pattern;

/**
 * The application: shared screen metrics, the logged-in session and the device rules.
 */
public class GlobalApp extends Application {
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int SCREEN_DPI;
	public static float SCREEN_DENSITY;

	private static GlobalApp instance;

	public String sessionId;
	public String mUserName;
	public String headPhotoNet;
	public String mDevicesUnquenedID;
	public String mDevicesName;
	public String mTotal;
	public String mOnLineCount;

	private Context appContext;
	private Activity currentApp;
	private boolean isZhLanguage;
	private UpdateInfo updateInfo;

	public static GlobalApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = this;
		x.Ext.init(this);
	}

	public void setAppContext(Context context) {
		appContext = context;
	}

	public void setCurrentApp(Activity activity) {
		currentApp = activity;
	}

	public Activity getCurrentApp() {
		return currentApp;
	}

	public void setIsZhLocalLanguage(boolean isZh) {
		isZhLanguage = isZh;
	}

	public boolean isZhLanguage() {
		return isZhLanguage;
	}

	public void setUpdateInfo(UpdateInfo info) {
		updateInfo = info;
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public static String getVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/** Opens this app's page in the system settings, where permissions are granted. */
	public static void openAppSelfDetails(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Wi-Fi scans need the location service on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public void openSystemBrower(Context context, String url, String title) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean isNamel(String name) {
		return name != null && Pattern.matches("^[A-Za-z0-9_]{4,20}$", name);
	}

	public boolean isEmail(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	public boolean isPassWord(String password) {
		return password != null && Pattern.matches("^[A-Za-z0-9]{6,16}$", password);
	}

	/** The first device rule whose prefix the SSID starts with, or null. */
	public FilterInfo getSSID2Rule(String ssid) {
		if (ssid == null) {
			return null;
		}
		for (FilterInfo rule : new DBUtil(appContext).getProductFilter()) {
			if (rule.getmRule() != null && ssid.replace("\"", "").startsWith(rule.getmRule())) {
				return rule;
			}
		}
		return null;
	}

	public boolean isEKENDevices(Context context, String ssid) {
		return getSSID2Rule(ssid) != null;
	}

	public int getDevicesType(String ssid) {
		FilterInfo rule = getSSID2Rule(ssid);
		return rule == null ? -1 : Integer.parseInt(rule.getmType());
	}

	public String devicesDefaultName(int type) {
		switch (type) {
		case 0:
			return appContext.getString(R.string.sport_dv);
		case 1:
			return appContext.getString(R.string.devices_type_dash);
		case 2:
			return appContext.getString(R.string.device_type_special);
		default:
			return appContext.getString(R.string.devies_type_unkown);
		}
	}

	public void saveSportDVSSID(String ssid) {
		PreferencesUtils.saveValue(appContext, "sportDVSSID", ssid);
	}

	public void saveSportDVPWD(String pwd) {
		PreferencesUtils.saveValue(appContext, "sportDVPWD", pwd);
	}

	public void saveSportDVSEC(int sec) {
		PreferencesUtils.saveValue(appContext, "sportDVSEC", sec);
	}

	public void addSportDV() {
		PreferencesUtils.saveValue(appContext, "recognitionType", 0);
	}

	public void addAUTO() {
		PreferencesUtils.saveValue(appContext, "recognitionType", 1);
	}

	public void addIPC() {
		PreferencesUtils.saveValue(appContext, "recognitionType", 2);
	}

	/** Nothing is cached to clear: getSSID2Rule reads the device rules from the database each time. */
	public void clearSelectorList() {
	}
}
