/*
 * Runs the login screen. It reads a username and password and posts them, with the device name and
 * identifier from the GlobalApp singleton, as a JSON text in the form field "data" to a login
 * endpoint. On a "200" reply it stores the session in GlobalApp, saves the user and any returned
 * devices through DBUtil, and then closes the screen. A second path posts only the username to a
 * mail endpoint for password recovery. onClick sends each of the three tappable views to its
 * handler, and each request shows its own non-cancelable spinner that only that request's
 * callbacks dismiss.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.fuction.WifiCheck;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	EditText number;
	EditText password;
	TextView register;
	TextView forgetPassword;
	/**
	 * Both hold trimmed input captured at click time, and the login callback later reads them when
	 * building UserInfo. forgetPWD also overwrites username, so a recovery request between a login
	 * tap and its reply changes the name saved on success.
	 */
	private String username = "";
	private String pwd = "";
	private RelativeLayout login_start_btn;
	/**
	 * Login and recovery keep separate dialogs, so each callback dismisses only the spinner it
	 * started.
	 */
	private ProgressDialog progressDialog1;
	private ProgressDialog progressDialog2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		initUI();
	}

	private void initUI() {
		number = (EditText) findViewById(R.id.phone_name_email_ed);
		password = (EditText) findViewById(R.id.login_password_ed);
		register = (TextView) findViewById(R.id.user_info_register);
		forgetPassword = (TextView) findViewById(R.id.forgetpwd);
		login_start_btn = (RelativeLayout) findViewById(R.id.login_start_btn);
		login_start_btn.setOnClickListener(this);
		forgetPassword.setOnClickListener(LoginActivity.this);
		register.setOnClickListener(LoginActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_start_btn:
			username = number.getText().toString().trim();
			pwd = password.getText().toString().trim();
			// Username is checked first, so with both fields empty only the username message
			// appears. Because the input was trimmed, text made only of spaces counts as empty.
			if (isNull(username)) {
				Toast.makeText(LoginActivity.this, R.string.username_is_null, Toast.LENGTH_SHORT).show();
			} else if (isNull(pwd)) {
				Toast.makeText(LoginActivity.this, R.string.wifi_password_null, Toast.LENGTH_SHORT).show();
			} else {
				// The dialog cannot be cancelled, so the user stays blocked until onSuccess or
				// onFailure dismisses it.
				progressDialog1 = new ProgressDialog(LoginActivity.this);
				progressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog1.setMessage(getString(R.string.logining));
				progressDialog1.setCancelable(false);
				progressDialog1.show();
				login();
			}
			break;
		case R.id.forgetpwd:
			forgetPWD();
			break;
		case R.id.user_info_register:
			startActivity(new Intent(LoginActivity.this, MyselfRegister.class));
			break;
		}
	}

	private void login() {
		Log.e("shao", "---loginActivity----");
		// Disabling the button stops a second login request while one is pending. Both callbacks
		// enable it again.
		login_start_btn.setEnabled(false);
		RequestParams params = new RequestParams();
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("password", pwd);
			requestJson.put("username", username);
			requestJson.put("mName", GlobalApp.getInstance().mDevicesName);
			requestJson.put("unique", GlobalApp.getInstance().mDevicesUnquenedID);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// Serialises the object to text, for example
		// {"password":"...","username":"...","mName":...,"unique":...}, and the server receives it
		// as the single body field "data".
		String content = String.valueOf(requestJson);
		params.addBodyParameter("data", content);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "https://server.example/" + "login.php", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The button is re-enabled before parsing, so a malformed reply that lands in the
				// catch still lets the user retry.
				login_start_btn.setEnabled(true);
				try {
					DBUtil dbUtil = new DBUtil(LoginActivity.this);
					UserInfo userInfo = new UserInfo();
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// resultCode is compared as a string: "10005" shows the wrong-password
					// message, "10004" the unknown-user message, "200" continues with the login,
					// and any other value falls to the generic network-failure toast.
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("10005")) {
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						Toast.makeText(LoginActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
						return;
					} else if (resultCode.equals("10004")) {
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						Toast.makeText(LoginActivity.this, R.string.user_not, Toast.LENGTH_SHORT).show();
						return;
					} else if (resultCode.equals("200")) {
						String sessionId = jsonObject.getString("sessionId");
						String seesionTime = jsonObject.getString("seesionTime");
						// sessionId and mUserName are set in the shared GlobalApp before the rest
						// of the reply is parsed, so they stay set even if a later key is missing.
						GlobalApp.getInstance().sessionId = sessionId;
						GlobalApp.getInstance().mUserName = username;
						JSONObject userInfoObj = jsonObject.getJSONObject("userInfo");
						userInfo.setFullName(userInfoObj.getString("fullName"));
						userInfo.setUseEmail(userInfoObj.getString("email"));
						userInfo.setAddress(userInfoObj.getString("address"));
						userInfo.setPhoneNumber(userInfoObj.getString("phoneNumber"));
						userInfo.setPassword(pwd);
						userInfo.setNickname(userInfoObj.getString("nickname"));
						userInfo.setType(userInfoObj.getString("type"));
						userInfo.setIconUrl(userInfoObj.getString("iconUrl"));
						GlobalApp.getInstance().headPhotoNet = userInfoObj.getString("iconUrl");
						userInfo.setUid(userInfoObj.getString("uid"));
						userInfo.setUsername(username);
						userInfo.setPassword(pwd);
						userInfo.setUnique(GlobalApp.getInstance().mDevicesUnquenedID);
						userInfo.setSessionID(sessionId);
						userInfo.setSeesionTime(seesionTime);
						// The user record is saved and applied to the stored device rows before
						// the deviceInfo array is read, so those writes remain if the array part
						// then throws.
						dbUtil.saveLoginUserInfo(userInfo);
						dbUtil.updateDeviceInfosUserInfo(userInfo);
						// getJSONArray throws when "deviceInfo" is absent, and that sends control
						// to the catch. The user then sees the network-failure toast, although the
						// session and user were already stored.
						JSONArray deviceInfoArray = jsonObject.getJSONArray("deviceInfo");
						if (deviceInfoArray != null && deviceInfoArray.length() > 0) {
							List<DeviceInfo> infos = new ArrayList<DeviceInfo>();
							// Each entry becomes a DeviceInfo: dName is the name, unique is the
							// SSID and wifiPwd the password. Security is fixed to WPA and the row
							// is marked as synced, e.g. {"dName":"Cam1","unique":"X"} gives a WPA
							// device named Cam1 with SSID X.
							for (int i = 0; i < deviceInfoArray.length(); i++) {
								JSONObject deviceObj = deviceInfoArray.getJSONObject(i);
								DeviceInfo info = new DeviceInfo();
								info.setDeviceName(deviceObj.getString("dName"));
								info.setDeviceSSID(deviceObj.getString("unique"));
								info.setDevicePWD(deviceObj.getString("wifiPwd"));
								info.setSEC(WifiCheck.SECURITY_WPA);
								info.setHasSYNC(DeviceInfo.HASSYNCTRUE);
								// The owner username is attached only to devices whose SSID is
								// non-empty.
								if (!TextUtils.isEmpty(info.getDeviceSSID())) {
									info.setUserName(username);
								}
								infos.add(info);
							}
							if (infos.size() > 0) {
								dbUtil.saveDeviceInfos(infos);
							}
							if (resultCode.equals("200")) {
								if (progressDialog1 != null) {
									progressDialog1.dismiss();
								}
								finish();
								return;
							}
						} else if (resultCode.equals("200")) {
							if (progressDialog1 != null) {
								progressDialog1.dismiss();
							}
							finish();
						}
					} else {
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						Toast.makeText(LoginActivity.this, R.string.network_fail, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog1 != null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(LoginActivity.this, R.string.network_fail, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A transport failure dismisses the spinner and re-enables the button, so another
				// attempt can be made.
				if (progressDialog1 != null) {
					progressDialog1.dismiss();
				}
				Toast.makeText(LoginActivity.this, R.string.network_fail, Toast.LENGTH_LONG).show();
				login_start_btn.setEnabled(true);
			}
		});
	}

	public void forgetPWD() {
		username = number.getText().toString().trim();
		// This repeats the isNull test inline, and the value is trimmed, so a name made only of
		// spaces is rejected here too.
		if (username == null || username.length() == 0) {
			Toast.makeText(LoginActivity.this, R.string.username_is_null, Toast.LENGTH_SHORT).show();
		} else {
			progressDialog2 = new ProgressDialog(LoginActivity.this);
			progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog2.setMessage(getString(R.string.now_doing));
			progressDialog2.setCancelable(false);
			progressDialog2.show();
			RequestParams params = new RequestParams();
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("username", username);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			String content = String.valueOf(requestJson);
			params.addBodyParameter("data", content);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, "https://server.example/" + "sendMail.php", params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// isShowing guards against dismissing a dialog that is no longer visible.
					if (progressDialog2 != null && progressDialog2.isShowing()) {
						progressDialog2.dismiss();
					}
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						String resultCode = jsonObject.getString("resultCode");
						// Only "200" counts as success. Any other code, or a reply that fails to
						// parse, shows the failure message.
						if (resultCode.equals("200")) {
							Toast.makeText(LoginActivity.this, R.string.forget_pwd_success, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(LoginActivity.this, R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (progressDialog2 != null && progressDialog2.isShowing()) {
						progressDialog2.dismiss();
					}
					Toast.makeText(LoginActivity.this, R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Returns true for null or zero-length text, e.g. "" gives true and "a" gives false.
	 * Whitespace is not trimmed here, so callers trim first.
	 */
	public boolean isNull(String name) {
		boolean isEmpty = false;
		if (name != null && name.length() > 0) {
		} else {
			isEmpty = true;
		}
		return isEmpty;
	}
}
