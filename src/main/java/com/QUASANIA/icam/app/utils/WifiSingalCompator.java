package com.QUASANIA.icam.app.utils;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class WifiSingalCompator implements Comparator<ScanResult> {

	@Override
	public int compare(ScanResult lhs, ScanResult rhs) {
		// Orders by comparing each level's decimal text, not its numeric value.
		return new StringBuilder(String.valueOf(lhs.level)).toString()
				.compareTo(new StringBuilder(String.valueOf(rhs.level)).toString());
	}

}
