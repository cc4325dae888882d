/*
 * Comparator for sorting Wi-Fi scan results; Integer.compare avoids the overflow a plain
 * subtraction of levels could hit.
 */
package com.QUASANIA.icam.app.utils;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class WifiSingalCompator implements Comparator<ScanResult> {

	@Override
	public int compare(ScanResult lhs, ScanResult rhs) {
		// Orders by level, strongest signal first.
		return Integer.compare(rhs.level, lhs.level);
	}

}
