package com.QUASANIA.icam.app.fuction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.QUASANIA.icam.app.common.GlobalApp;

import java.util.List;

/**
 * Joins, checks and leaves Wi-Fi networks.
 */
public class WifiCheck {
	/** Security kinds as getSecurity gives them and DeviceInfo stores them. */
	public static final int SECURITY_NONE = 6;
	public static final int SECURITY_WEP = 7;
	public static final int SECURITY_WPA = 8;

	private WifiManager wifiManager;

	public WifiCheck() {
		wifiManager = (WifiManager) GlobalApp.getInstance().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public int getSecurity(ScanResult result) {
		if (result.capabilities.contains("WEP")) {
			return SECURITY_WEP;
		} else if (result.capabilities.contains("WPA")) {
			return SECURITY_WPA;
		}
		return SECURITY_NONE;
	}

	/** Replaces any saved configuration of the SSID by one with this password and joins it. */
	public void connectWifi(String ssid, String password, int security) {
		openWifi();
		WifiConfiguration old = getConfiguration(ssid);
		if (old != null) {
			wifiManager.removeNetwork(old.networkId);
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (security == SECURITY_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (security == SECURITY_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int networkId = wifiManager.addNetwork(config);
		wifiManager.enableNetwork(networkId, true);
		wifiManager.reconnect();
	}

	private WifiConfiguration getConfiguration(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	/** True when the phone is on the network with this SSID now. */
	public boolean isWifiConnected(Context context, String ssid) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		return info != null && ssid != null && ssid.equals(info.getSSID().replace("\"", ""));
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/** The SSID the phone is on, without quotes. */
	public String getSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? "" : info.getSSID().replace("\"", "");
	}

	public int getNetworkId() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? -1 : info.getNetworkId();
	}

	public void disconnectWifi(int networkId) {
		wifiManager.disableNetwork(networkId);
		wifiManager.disconnect();
	}

	/** Lets the phone join any saved network again after disconnectWifi. */
	public void setAllWifiAble() {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				wifiManager.enableNetwork(config.networkId, false);
			}
		}
	}
}
