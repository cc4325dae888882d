package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.QUASANIA.icam.app.Data.UIInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.ExitApp;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.controller.UIDisplayResource;
import com.QUASANIA.icam.app.fuction.CameraAwake;

/**
 * The camera screen: the camera just connected and its kind. Every connect path prepares the
 * session and UIDisplayResource before opening it.
 */
public class Main extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_main);
		ExitApp.getInstance().addActivity(this);
		String ssid = new CameraAwake(this).getSsid();
		UIInfo info = UIDisplayResource.getinstance().getUIInfo(GlobalApp.getInstance().getDevicesType(ssid));
		((TextView) findViewById(R.id.camera_ssid)).setText(ssid);
		((TextView) findViewById(R.id.camera_label)).setText(info.uiStringInSetting);
		((TextView) findViewById(R.id.camera_short_label)).setText(info.uiStringInPreview);
		((ImageView) findViewById(R.id.camera_icon)).setImageResource(info.iconID);
		findViewById(R.id.camera_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
