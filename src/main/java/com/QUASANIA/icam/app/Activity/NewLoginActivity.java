/*
 * Logs a user in after checking that the username and password are not empty. It posts them,
 * together with GlobalApp's device name and unique id, as a JSON "data" field to login.php. On
 * resultCode "200" it stores the session id and username in GlobalApp, saves the user and the
 * returned device list through DBUtil, and closes the screen. The same screen opens registration,
 * asks sendMail.php for a password-reset mail, and toggles password masking. The remember checkbox
 * is written to preferences under "CheckBox" in onDestroy and read back in initUI to prefill the
 * username.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.fuction.WifiCheck;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 登录界面
 */

public class NewLoginActivity extends Activity implements
		View.OnClickListener {
	ImageView newImg;
	TextView register , forgetPassword;
	ImageView passwordChange;
	CheckBox rememberPD;
	EditText number, password;
	UserInfo userInfo;
	/**
	 * These hold the trimmed input captured on a click. login() reads these fields rather than the
	 * EditTexts, so they must be set before it is called, and forgetPWD overwrites username.
	 */
	private String username = "", pwd = "";
	/**
	 * This dialog is shown while login runs.
	 */
	private ProgressDialog progressDialog1;
	/**
	 * This dialog is shown while the reset mail is being requested.
	 */
	private ProgressDialog progressDialog2;
	private RelativeLayout login_start_btn;
	/**
	 * This is true while the password is masked, which matches the PasswordTransformationMethod
	 * set in initUI. It is flipped on each tap of the eye icon.
	 */
	private boolean isHidden = true;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newloginactivity);
		initUI();
	}

	private void initUI() {
		DBUtil db = new DBUtil(this);
		newImg = (ImageView) findViewById(R.id.left_img_back);
		newImg.setVisibility(View.VISIBLE);
		number = (EditText) findViewById(R.id.new_login_name);
		password = (EditText) findViewById(R.id.new_login_password);
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());  
		register = (TextView) findViewById(R.id.new_login_register);
		forgetPassword = (TextView) findViewById(R.id.new_login_forget);
		passwordChange = (ImageView) findViewById(R.id.new_login_password_photo);
		rememberPD = (CheckBox) findViewById(R.id.cb_remember_passsword);
		login_start_btn = (RelativeLayout) findViewById(R.id.new_login_activity_register);
		passwordChange.setOnClickListener(this);
		login_start_btn.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
		register.setOnClickListener(this);
		newImg.setOnClickListener(this);
		// The flag defaults to false on first run. When it is true, only the username is refilled
		// from the stored login user, never the password, and only if the database returns a user.
		boolean isChecked = PreferencesUtils.getValue(this, "CheckBox", false);
		if (isChecked) {
			userInfo = db.getLoginUserInfo();
			if (userInfo != null) {
				number.setText(userInfo.getUsername());
			}
			rememberPD.setChecked(true);
		
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_img_back:
			this.finish();
			break;
		case R.id.new_login_password_photo:
			// The view switches between the masking transformation and
			// HideReturnsTransformationMethod, which shows the plain text, and the icon changes to
			// match the new state.
			if (isHidden) {    
                //设置EditText文本为可见的    
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());    
                passwordChange.setBackgroundResource(R.drawable.new_login_ege_see);
            } else {    
                //设置EditText文本为隐藏的    
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());    
                passwordChange.setBackgroundResource(R.drawable.new_login_ege);
            }    
            isHidden = !isHidden;   
            password.postInvalidate();    
            //切换后将EditText光标置于末尾    
            CharSequence charSequence = password.getText();    
            if (charSequence instanceof Spannable) {    
                Spannable spanText = (Spannable) charSequence;    
                Selection.setSelection(spanText, charSequence.length());    
            } 
			
			break;
		// The username is checked before the password. No request is sent while either is empty,
		// and the dialog appears only after both pass.
		case R.id.new_login_activity_register:
		      username = number.getText().toString().trim();
		    pwd =password.getText().toString().trim();
		    if (isNull(username)) {
		    	Toast.makeText(NewLoginActivity.this, R.string.username_is_null,Toast.LENGTH_SHORT).show();
		    }
		    else if (isNull(pwd)) {
		    	Toast.makeText(NewLoginActivity.this, R.string.wifi_password_null,Toast.LENGTH_SHORT).show();
		    }else {
		    	progressDialog1 = new ProgressDialog(NewLoginActivity.this);
		    	progressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	progressDialog1.setMessage(getString(R.string.logining));
		    	progressDialog1.setCancelable(false);// 设置触屏无效
		    	progressDialog1.show();
			    login();
            }
			break;
		case R.id.new_login_register:
			Intent reg = new Intent(this, MyselfRegister.class);
			startActivity(reg);
			break;
		case R.id.new_login_forget:
			forgetPWD();
			break;
		}
	}

	private void login() {
		// The button is disabled so a second login cannot start while one is in flight. onSuccess
		// and onError enable it again first thing.
		login_start_btn.setEnabled(false);
		String ip_port = "https://app-server.example/";
		String url = ip_port + "login.php";
		RequestParams requestParma = new RequestParams(url);
		JSONObject client = new JSONObject();
		try {
			client.put("password", pwd);
			client.put("username", username);
			// mName and unique identify this phone to the server, and unique is also stored with
			// the saved user.
			client.put("mName", GlobalApp.getInstance().mDevicesName);
			client.put("unique", GlobalApp.getInstance().mDevicesUnquenedID);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String vaule = String.valueOf(client);
		requestParma.addBodyParameter("data", vaule);
		x.http().post(requestParma, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String arg0) {
				login_start_btn.setEnabled(true);
				try {
					DBUtil dbUtil = new DBUtil(NewLoginActivity.this);
					UserInfo userInfo = new UserInfo();
					JSONObject reslut = new JSONObject(arg0);
					// The code is read as a string and compared as text, so "10005", "10004" and
					// "200" are matched as strings. 10005 and 10004 both show user_not.
					String resultCode = reslut.getString("resultCode");
					if (resultCode.equals("10005")) {
						if (null != progressDialog1) {
							progressDialog1.dismiss();
						}
						Toast.makeText(NewLoginActivity.this,
								R.string.user_not, Toast.LENGTH_SHORT).show();
					} else if (resultCode.equals("10004")) {
						if (null != progressDialog1) {
							progressDialog1.dismiss();
						}
						Toast.makeText(NewLoginActivity.this,
								R.string.user_not, Toast.LENGTH_SHORT).show();
					} else if (resultCode.equals("200")) {
						// Any missing key in this branch throws JSONException, which shows
						// network_fail and keeps the screen open. GlobalApp fields already set
						// before that point stay set.
						String sessionId = reslut.getString("sessionId");
						String seesionTime = reslut.getString("seesionTime");
						GlobalApp.getInstance().sessionId = sessionId;
						GlobalApp.getInstance().mUserName = username;
						JSONObject userInfoObj = reslut
								.getJSONObject("userInfo");
						userInfo.setFullName(userInfoObj.getString("fullName"));
						userInfo.setUseEmail(userInfoObj.getString("email"));
						userInfo.setAddress(userInfoObj.getString("address"));
						userInfo.setPhoneNumber(userInfoObj
								.getString("phoneNumber"));
						userInfo.setPassword(pwd);
						userInfo.setNickname(userInfoObj.getString("nickname"));
						userInfo.setType(userInfoObj.getString("type"));
						userInfo.setIconUrl(userInfoObj.getString("iconUrl"));
						GlobalApp.getInstance().headPhotoNet = userInfoObj
								.getString("iconUrl");
						userInfo.setUid(userInfoObj.getString("uid"));
						userInfo.setUsername(username);
						userInfo.setPassword(pwd);
						userInfo.setUnique(GlobalApp.getInstance().mDevicesUnquenedID);
						userInfo.setSessionID(sessionId);
						userInfo.setSeesionTime(seesionTime);
						// The user record is saved and the device rows are updated with it before
						// the device list is parsed.
						dbUtil.saveLoginUserInfo(userInfo);
						dbUtil.updateDeviceInfosUserInfo(userInfo);

						// Each entry maps dName to the device name, unique to the SSID and wifiPwd
						// to the password. Security is fixed to WPA and each device is marked as
						// synced.
						JSONArray deviceInfoArray = reslut
								.getJSONArray("deviceInfo");
						if (deviceInfoArray != null && deviceInfoArray.length() > 0) {
							List<DeviceInfo> infos = new ArrayList<DeviceInfo>();

							for (int i = 0; i < deviceInfoArray.length(); i++) {
								JSONObject deviceObj = deviceInfoArray.getJSONObject(i);
								DeviceInfo info = new DeviceInfo();
								info.setDeviceName(deviceObj.getString("dName"));
								info.setDeviceSSID(deviceObj.getString("unique"));
								info.setDevicePWD(deviceObj.getString("wifiPwd"));
								info.setSEC(WifiCheck.SECURITY_WPA);
								info.setHasSYNC(DeviceInfo.HASSYNCTRUE);
								// A device gets the login username only when its unique value is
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
								// The screen closes only after the devices are saved. The else
								// branch below does the same when the list is empty.
								NewLoginActivity.this.finish();
							}
						} else {
						    
							if (resultCode.equals("200")) {
								if (progressDialog1 != null) {
									progressDialog1.dismiss();
								}
								NewLoginActivity.this.finish();
							}
						}

					} else {
						// Any code other than 10005, 10004 or 200 is shown as a network failure.
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						Toast.makeText(NewLoginActivity.this, R.string.network_fail,
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog1 != null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(NewLoginActivity.this, R.string.network_fail,
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(Throwable ex, boolean arg1) {
				login_start_btn.setEnabled(true);
				// For an HTTP status error, the toast shows the bare status number, for example
				// "500". Other errors show network_fail.
				if (ex instanceof HttpException) { // 网络错误
					if (progressDialog1 != null) {
						progressDialog1.dismiss();
					}
					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					Toast.makeText(NewLoginActivity.this,
							new StringBuilder().append(responseCode)
									.toString(), Toast.LENGTH_SHORT).show();

					String responseMsg = httpEx.getMessage();
					String errorResult = httpEx.getResult();
				} else { // 其他错误
					if (progressDialog1 != null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(NewLoginActivity.this, R.string.network_fail,
							Toast.LENGTH_LONG).show();
					login_start_btn.setEnabled(true);
				}
			}

			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onFinished() {
			}
		});

	}

	/**
	 * Reads the username fresh from its field and requires it to be non-empty. It then posts
	 * {"username": ...} to sendMail.php. A resultCode of "200" shows forget_pwd_success, and any
	 * other code, or unparsable JSON, shows forget_pwd_fail.
	 */
	public void forgetPWD() {
		username = number.getText().toString().trim();
		if (username == null || username.length() == 0) {
			Toast.makeText(this, R.string.username_is_null, Toast.LENGTH_SHORT)
					.show();
		} else {
			progressDialog2 = new ProgressDialog(NewLoginActivity.this);
			progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog2.setMessage(getString(R.string.now_doing));
			progressDialog2.setCancelable(false);// 设置触屏无效
			progressDialog2.show();
			String ip_port = "https://app-server.example/";
			String url = ip_port + "sendMail.php";
			RequestParams requestParma = new RequestParams(url);
			JSONObject client = new JSONObject();
			try {
				client.put("username", username);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			String vaule = String.valueOf(client);
			requestParma.addBodyParameter("data", vaule);
			x.http().post(requestParma, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String arg0) {
					
					// The dialog is dismissed before parsing, so it closes even when the body is
					// not valid JSON.
					if (progressDialog2 != null && progressDialog2.isShowing()) {
						progressDialog2.dismiss();
					}
					
					try {
						JSONObject resultObj = new JSONObject(arg0);
						String resultCode = resultObj.getString("resultCode");
						if (resultCode.equals("200")) {
							Toast.makeText(NewLoginActivity.this,
									R.string.forget_pwd_success,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(NewLoginActivity.this,
									R.string.forget_pwd_fail, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(NewLoginActivity.this,
								R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(Throwable ex, boolean arg1) {
					// Both error kinds show the same forget_pwd_fail toast. The split only affects
					// which values are read from the exception.
					if (ex instanceof HttpException) { // 网络错误
						if (progressDialog2 != null&& progressDialog2.isShowing()) {
							progressDialog2.dismiss();
						}
						HttpException httpEx = (HttpException) ex;
						int responseCode = httpEx.getCode();
						String responseMsg = httpEx.getMessage();
						String errorResult = httpEx.getResult();
						Toast.makeText(NewLoginActivity.this,
								R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
					} else { // 其他错误
						if (progressDialog2 != null&& progressDialog2.isShowing()) {
							progressDialog2.dismiss();
						}
						Toast.makeText(NewLoginActivity.this,
								R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(CancelledException arg0) {
				}

				@Override
				public void onFinished() {

				}
			});

		}

	}

    /**
     * Returns true for null or a zero-length string. Callers pass trimmed text, so input made only
     * of spaces counts as empty.
     */
    public boolean isNull(String name){  
        boolean result=false;  
        if(name==null||name.length()<=0){  
            result=true;  
        }  
        return result;  
    }  
    
    @Override
	protected void onDestroy() {
    	// The checkbox state is saved when the screen is destroyed, so the next initUI knows
    	// whether to refill the username. Unchecking stores false, which stops the refill. The
    	// username itself is stored through DBUtil only on a successful login.
    	boolean isChecked = rememberPD.isChecked();
    	if (isChecked) {
		    PreferencesUtils.saveValue(this, "CheckBox", true);
    	}else {
    	    PreferencesUtils.saveValue(this, "CheckBox", false);
		}
		super.onDestroy();
	}
    

}
