package com.QUASANIA.icam.app.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.QUASANIA.icam.app.R;

import java.util.List;

/**
 * A row per scanned network: its SSID, its signal and whether the phone is on it now.
 */
public class WifiListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ScanResult> mList;
	/** As WifiInfo gives it, in quotes. */
	private String mCurrentSSID;

	public WifiListAdapter(Context context, List<ScanResult> list, String currentSSID) {
		mContext = context;
		mList = list;
		mCurrentSSID = currentSSID;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.camera_wifi_item, parent, false);
		}
		ScanResult result = mList.get(position);
		TextView ssid = (TextView) convertView.findViewById(R.id.wifi_item_ssid);
		TextView signal = (TextView) convertView.findViewById(R.id.wifi_item_signal);
		TextView connected = (TextView) convertView.findViewById(R.id.wifi_item_connected);
		ssid.setText(result.SSID);
		signal.setText(mContext.getString(R.string.wifi_item_signal,
				WifiManager.calculateSignalLevel(result.level, 4)));
		connected.setVisibility(("\"" + result.SSID + "\"").equals(mCurrentSSID) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
