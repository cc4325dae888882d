/*
 * Orders Android Wi-Fi scan results by signal level, strongest first.
 */
package com.QUASANIA.icam.app.Data;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class WifiComparator implements Comparator {
    //重写compare()方法  按照level从大到小 排序
    public int compare(Object o1, Object o2) {
        ScanResult p1 = (ScanResult) o1;
        ScanResult p2 = (ScanResult) o2;
        // For levels -70 and -40 this returns 1, which places -40 ahead.
        if (p1.level < p2.level) {
            return 1;
        } else if (p1.level > p2.level) {
            return -1;
        } else {
            return 0;
        }
    }
}
