/*
 * Hosts the app's bottom-tab screen: a devices tab and a personal tab swap fragments in
 * R.id.content, and the middle tab opens the Wi-Fi list activity. On creation it restores the
 * saved login into GlobalApp and shows the devices fragment. It then fires three independent
 * xUtils POSTs: a default account login, a user count fetch and an update check. Fragment changes
 * share one pending transaction in mFragmentTransaction, which ensureTransaction opens and
 * commitTransactions commits and clears. A red dot on the personal tab follows the "isShowRootTip"
 * preference; the update check sets it through the handler, and tapping that tab clears it.
 */
package com.QUASANIA.icam.app.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.Messages;
import com.QUASANIA.icam.app.Data.UpdateInfo;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.frag.AllDevicesFragment;
import com.QUASANIA.icam.app.frag.MoreFragment;
import com.QUASANIA.icam.app.frag.MySelfFragment;
import com.QUASANIA.icam.app.frag.NewAllDevicesFragment;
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

public class MainFragActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Pending fragment transaction shared by the attach, detach and commit helpers; null means
	 * none is open, and commitTransactions resets it to null after committing.
	 */
	private FragmentTransaction mFragmentTransaction;

	private FragmentManager fragmentManager;
	private ImageView root_tip;
	private LinearLayout mBtnallDevices;// 首页的按钮
	private LinearLayout mBtnaddDevices;// 添加设备的按钮
	private LinearLayout mBtnMyself;// 我的设置界面

	private ImageView message_image;
	private TextView message_text;

	private ImageView new_add_image;
	private TextView new_add_text;

	private ImageView new_myself_image;
	private TextView new_myself_text;

	/**
	 * Fragment now shown in R.id.content; switchFragment detaches it before showing another.
	 */
	private Fragment mCurrnFragment;
	private AllDevicesFragment mDevicesFragment;
	private MoreFragment mMoreFragment;
	private MySelfFragment mySelfFragment; // 我的资料
	private NewAllDevicesFragment newDevicesFragment;
	
	/**
	 * Copy of the "isShowRootTip" preference as read at startup.
	 */
	private boolean isShowRootTip = false;
	/**
	 * Set true once the update check gets any reply, success or failure.
	 */
	private boolean hasCheck = false;
	/**
	 * True after the user count request succeeds, false after it fails.
	 */
	private boolean hasCount = false;
	/** 有新的未读消息 */
	private static final int HAS_NEW_MESSAGE = 1;
	private static final int HAS_NEW_VERSION = 2;
	
	private List<Messages> messagesList;
	
	/**
	 * Bound to the looper of the thread that constructs the activity, so root_tip is changed on
	 * that thread whichever thread sends the message.
	 */
	private Handler hanlder = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Saves "isShowTip" rather than "isShowRootTip", so initViews will not restore this
			// dot on the next start.
			case HAS_NEW_MESSAGE:
				PreferencesUtils.saveValue(MainFragActivity.this, "isShowTip", true);
				root_tip.setVisibility(View.VISIBLE);
				break;
				
			// Sets both "isupdateversion" and "isShowRootTip", so the dot also appears on later
			// launches until the personal tab is tapped.
			case HAS_NEW_VERSION:
				PreferencesUtils.saveValue(MainFragActivity.this, "isupdateversion", true);
				PreferencesUtils.saveValue(MainFragActivity.this, "isShowRootTip", true);
				root_tip.setVisibility(View.VISIBLE);
				break;

			default:
				super.handleMessage(msg);
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the no-title feature to be requested before setContentView, otherwise
		// it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main_frag);
		// 取得数据库操作类的对象
		DBUtil dbUtil = new DBUtil(this);

		// Views must be bound before setCurrentFragment recolors them through clearSelection, and
		// fragmentManager must be set before it opens a transaction.
		initViews();
		fragmentManager = getSupportFragmentManager();

		UserInfo user = dbUtil.getLoginUserInfo();
		// Only a saved user with a non-empty username fills GlobalApp's name, session and avatar;
		// otherwise those fields keep their previous values.
		if (!(user == null || TextUtils.isEmpty(user.getUsername()))) {
			GlobalApp.getInstance().mUserName = user.getUsername();
			GlobalApp.getInstance().sessionId = user.getSessionID();
			GlobalApp.getInstance().headPhotoNet = user.getIconUrl();
		}
		setCurrentFragment();
		// The three requests run asynchronously, so their replies arrive in no fixed order.
		login();
		getAllUserCount();
		checkUpdate();
	}

	// 初始化所有的控件
	private void initViews() {
		mBtnallDevices = (LinearLayout) findViewById(R.id.new_all_devices);
		mBtnaddDevices = (LinearLayout) findViewById(R.id.new_add_devices);
		mBtnMyself = (LinearLayout) findViewById(R.id.new_btn_myself);

		// 设置监听事件
		mBtnallDevices.setOnClickListener(this);
		mBtnaddDevices.setOnClickListener(this);
		mBtnMyself.setOnClickListener(this);

		message_image = (ImageView) findViewById(R.id.message_image);
		message_text = (TextView) findViewById(R.id.message_text);

		new_add_image = (ImageView) findViewById(R.id.new_add_image);
		new_myself_image = (ImageView) findViewById(R.id.new_myself_image);
		new_myself_text = (TextView) findViewById(R.id.new_myself_text);
		
		root_tip = (ImageView)findViewById(R.id.root_tip);
		
		// The default false hides the dot when the key has never been written.
		isShowRootTip = PreferencesUtils.getValue(this, "isShowRootTip", false);
		if (isShowRootTip) {
			//显示小红点
			root_tip.setVisibility(View.VISIBLE);
		}else {
			root_tip.setVisibility(View.GONE);
		}
	}

	// 初始化Fragment
	private void setCurrentFragment() {
		// Starts with every tab uncolored, then marks the devices tab selected in blue.
		clearSelection();
		
		// Opened directly rather than through ensureTransaction, so this first add has no fade
		// transition.
		this.mFragmentTransaction = this.fragmentManager.beginTransaction();
		message_image.setImageResource(R.drawable.new_add_all_selected);
		message_text.setTextColor(Color.parseColor("#00a0e9"));
		// The devices fragment is added only on the first call; on a later call nothing is added
		// and the opened transaction stays pending until the next commitTransactions.
		if (mDevicesFragment == null) {
			mDevicesFragment = new AllDevicesFragment(this);
			mFragmentTransaction.add(R.id.content, mDevicesFragment,
					getString(R.string.all_versions));
			mCurrnFragment = mDevicesFragment;
			commitTransactions();
		}
	}

	/**
	 * 切换到另一个界面
	 */
	public void switchFragment(Fragment f) {
		// Tapping the tab already shown does nothing; otherwise the old fragment is detached, not
		// removed, so its instance stays in the manager and can be reattached later with its view
		// rebuilt.
		if (mCurrnFragment == null || mCurrnFragment != f) {
			detachFragment(mCurrnFragment);
			mCurrnFragment = f;
			// Fragments added here get an empty tag.
			attachFragment(R.id.content, f, "");
			commitTransactions();
		}
	}

	private void detachFragment(Fragment f) {
		if (f != null && !f.isDetached()) {
			ensureTransaction();
			mFragmentTransaction.detach(f);
		}
	}

	/**
	 * 确定一个事务
	 */
	private FragmentTransaction ensureTransaction() {
		// Reuses an open transaction, so the detach and attach of one switch land in the same
		// commit; only a newly opened one gets the fade transition.
		if (mFragmentTransaction == null) {
			mFragmentTransaction = fragmentManager.beginTransaction();
			mFragmentTransaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
		return mFragmentTransaction;
	}

	private void attachFragment(int layout, Fragment f, String tag) {
		if (f != null) {
			// A fragment detached earlier is reattached, one never added is added to the
			// container, and one already attached needs no change.
			if (f.isDetached()) {
				ensureTransaction();
				mFragmentTransaction.attach(f);
			} else if (!f.isAdded()) {
				ensureTransaction();
				mFragmentTransaction.add(layout, f, tag);
			}
		}
	}

	private void commitTransactions() {
		// Empty transactions are not committed, and clearing the field makes the next helper call
		// open a fresh transaction.
		if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
			mFragmentTransaction.commit();
			mFragmentTransaction = null;
		}
	}

	@Override
	public void onClick(View v) {
		// 开启一个Fragment事务
		mFragmentTransaction = fragmentManager.beginTransaction();
		// The transaction opened just above is picked up by ensureTransaction inside
		// switchFragment, so it has no fade; after an add-devices tap it stays open with nothing
		// in it.
		switch (v.getId()) {
		case R.id.new_all_devices:
			// 当点击了首页，改变控件图片和文字颜色
			clearSelection();
			message_image.setImageResource(R.drawable.new_add_all_selected);
			message_text.setTextColor(Color.parseColor("#00a0e9"));
			if (mDevicesFragment == null) {
				mDevicesFragment = new AllDevicesFragment(this);
			}
			// 把内容换成所有设备
			switchFragment(mDevicesFragment);
			break;
		case R.id.new_add_devices:
			// 跳转到wifi列表
			Intent intent = new Intent();
			// The add tab changes neither the tab selection nor the fragment; it launches the
			// Wi-Fi list activity on top.
			intent.setClass(MainFragActivity.this, WIFIListActivity.class);
			startActivity(intent);
			break;
		case R.id.new_btn_myself:
			// 当点击了我的，改变控件图片和文字颜色
			clearSelection();
			// Opening the personal tab clears the dot both on screen and in the preference, so it
			// stays hidden on the next start.
			PreferencesUtils.saveValue(this, "isShowRootTip", false);
			root_tip.setVisibility(View.GONE);
			new_myself_image
					.setImageResource(R.drawable.new_add_myself_selected);
			new_myself_text.setTextColor(Color.parseColor("#00a0e9"));
			if (mySelfFragment == null) {
				mySelfFragment = new MySelfFragment(this);
			}
			// 把内容换成我的主页
			switchFragment(mySelfFragment);
			break;
		default:
			break;
		}
	}

	// 将底部的图片换成未选中的状态和颜色
	private void clearSelection() {
		// Only the image of the add tab is reset; its text color is never changed here.
		message_image.setImageResource(R.drawable.new_add_all_devices);
		message_text.setTextColor(Color.parseColor("#040707"));

		new_add_image.setImageResource(R.drawable.new_add_add_devices);

		new_myself_image.setImageResource(R.drawable.new_add_myself);
		new_myself_text.setTextColor(Color.parseColor("#040707"));
	}

	/**
	 *  登录账号
	 */
	public void login() {
		DBUtil dbUtil = new DBUtil(this);
		UserInfo loginInfo = dbUtil.getLoginUserInfo();
		// A locally stored account with type "1" skips the default login entirely.
		if(loginInfo!=null&&"1".equals(loginInfo.getType())) {
			return;
		} else {
			boolean hasSystemAccout = PreferencesUtils.getValue(this, "hasSystemAccout", false);
			// The preference becomes true only after a successful reply is fully parsed, so the
			// default login repeats on each start until one succeeds.
			if(!hasSystemAccout) {
				String appUrl = "https://api.camera.example/";
				String URL = appUrl+"defaultLogin.php";
				RequestParams requestParams = new RequestParams(URL);	//创建请求对象
				JSONObject requestJson = new JSONObject();
				try {
	                requestJson.put("mName", GlobalApp.getInstance().mDevicesName);
	                requestJson.put("unique", GlobalApp.getInstance().mDevicesUnquenedID);
	                // If a put throws, the body is still sent with the fields added before it.
	                requestJson.put("channelId", 10007);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	            requestParams.addBodyParameter("data",requestJson.toString());
				x.http().post(requestParams, 
						new Callback.CommonCallback<String>() {
							@Override
							public void onSuccess(String result) {
								try {
									DBUtil dbUtil = new DBUtil(MainFragActivity.this);
									UserInfo info = new UserInfo();
									JSONObject jsonObject = new JSONObject(result);
									String resultCode = jsonObject.getString("resultCode");
									// Any other result code leaves the session, database and flag
									// unchanged.
									if(resultCode.equals("200")){
										String sessionID = jsonObject.getString("sessionId");
										// The key "seesionTime" is read exactly as spelled.
										String seesionTime = jsonObject.getString("seesionTime");
										GlobalApp.getInstance().sessionId = sessionID;
										JSONObject userObject = jsonObject.getJSONObject("userInfo");
										info.setUid(userObject.getString("uid"));
										info.setType(userObject.getString("type"));
										info.setFullName(userObject.getString("fullName"));
										info.setUseEmail(userObject.getString("email"));
										info.setAddress(userObject.getString("address"));
										info.setPhoneNumber(userObject.getString("phoneNumber"));
										info.setNickname(userObject.getString("nickname"));
										info.setIconUrl(userObject.getString("iconUrl"));
										GlobalApp.getInstance().headPhotoNet = userObject.getString("iconUrl");
										info.setPassword("");
										String name = userObject.getString("username");
										GlobalApp.getInstance().mUserName=name;
										info.setUsername(name);
										info.setUnique(GlobalApp.getInstance().mDevicesUnquenedID);
										info.setSessionID(sessionID);
										info.setSeesionTime(seesionTime);
										
										// The user row is saved before devices are parsed, so if a
										// later key such as "deviceInfo" is missing, the
										// JSONException leaves the user stored but hasSystemAccout
										// unset.
										dbUtil.saveLoginUserInfo(info);
										dbUtil.updateDeviceInfosUserInfo(info);
										
										JSONArray deviceInfoArray = jsonObject.getJSONArray("deviceInfo");
										if(deviceInfoArray!=null&&deviceInfoArray.length()>0) {
											List<DeviceInfo> infos = new ArrayList<DeviceInfo>();
											for(int i=0;i<deviceInfoArray.length();i++) {
												JSONObject deviceObj = deviceInfoArray.getJSONObject(i);
												DeviceInfo deviceInfo = new DeviceInfo();
												deviceInfo.setDeviceName(deviceObj.getString("dName"));
												deviceInfo.setDeviceSSID(deviceObj.getString("unique"));
												deviceInfo.setDevicePWD(deviceObj.getString("wifiPwd"));
												// Every device from this reply is recorded as
												// WPA-secured and already synced, whatever the
												// server sends.
												deviceInfo.setSEC(WifiCheck.SECURITY_WPA);
												deviceInfo.setHasSYNC(DeviceInfo.HASSYNCTRUE);
																
												// A device gets the logged-in username only when its
												// unique value is non-empty.
												if(!TextUtils.isEmpty(deviceInfo.getDeviceSSID())){
													deviceInfo.setUserName(name);
												}
												infos.add(deviceInfo);
											}
											if(infos.size()>0) {
												dbUtil.saveDeviceInfos(infos);
											}
										}
										PreferencesUtils.saveValue(MainFragActivity.this, "hasSystemAccout", true);
									}
										
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							public void onError(Throwable ex, boolean isOnCallback) {
								Log.e("MainFragment", "error");
								// Apart from the log line, a failure changes no state, so
								// hasSystemAccout stays false and the next start retries.
								if(ex instanceof HttpException) {
									HttpException httpEx = (HttpException)ex;
									int errorCode = httpEx.getCode();
									String errorMsg = httpEx.getMessage();
									String result = httpEx.getResult();
									
								}
							}
							
							@Override
							public void onCancelled(CancelledException cex) {

							}
							
							@Override
							public void onFinished() {

							}
						});
			}
		}
	}
	/**
	 * 获取平台所有用户的数量
	 */
	public void getAllUserCount() {
		String appUrl = "https://api.camera.example/";
		// The request goes to the base URL; the c, m and v fields in the data JSON pick the
		// action.
		RequestParams requestParams = new RequestParams(appUrl);	//创建请求对象
		JSONObject requestJson = new JSONObject();
		try {
            requestJson.put("c", "user");
            requestJson.put("m", "get_user_total");
            requestJson.put("v", "1");
            requestParams.addBodyParameter("data", requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		x.http().post(requestParams, 
				new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						// Set before parsing, so it is true even when the body cannot be parsed.
						hasCount = true;
						try {
							JSONObject jsonObject = new JSONObject(result);
							String resultCode = jsonObject.getString("resultCode");
							if(resultCode.equals("200")){
								JSONObject info = jsonObject.getJSONObject("content");
								// Both counts are stored as the server's strings, not as numbers.
								if(info != null) {
									GlobalApp.getInstance().mTotal = info.getString("total");
									GlobalApp.getInstance().mOnLineCount = info.getString("au");
								}
							}
							
						} catch (Exception e) {
							// Catching Exception also covers runtime errors while parsing, leaving
							// the previous counts in place.
							e.printStackTrace();
						}
					}
					
					public void onError(Throwable ex, boolean isOnCallback) {
						hasCount = false;
						if(ex instanceof HttpException) {
							HttpException httpEx = (HttpException)ex;
							int errorCode = httpEx.getCode();
							String errorMsg = httpEx.getMessage();
							String result = httpEx.getResult();
							
						}
					}
					
					@Override
					public void onCancelled(CancelledException cex) {

					}
					
					@Override
					public void onFinished() {

					}
				});
	}
	/**
	 * 检测平台是否有更新版本
	 */
	public void checkUpdate() {
		String appUrl = "https://api.camera.example/";
		RequestParams requestParams = new RequestParams(appUrl);	//创建请求对象
		JSONObject requestJson = new JSONObject();
		try {
            requestJson.put("c", "upgrade");
            requestJson.put("m", "get_info");
            requestJson.put("v", "1");
            requestParams.addBodyParameter("data", requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		x.http().post(requestParams, 
				new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						// Set before parsing, and onError sets it too, so it only records that a
						// reply came back.
						hasCheck = true;
						try {
							JSONObject jsonObject = new JSONObject(result);
							String resultCode = jsonObject.getString("resultCode");
							if(resultCode.equals("200")){
								JSONObject info = jsonObject.getJSONObject("content");
								if(info != null) {
									UpdateInfo updateInfo = new UpdateInfo();
									updateInfo.setmFileName(info.getString("name"));
									updateInfo.setmURl(info.getString("url"));
									updateInfo.setmVersion(info.getString("version"));
									
									// The update info is stored in GlobalApp whether or not it is
									// newer.
									GlobalApp.getInstance().setUpdateInfo(updateInfo);
									// Example: server version "12" against an installed
									// versionCode 11 gives 12 > 11 and posts HAS_NEW_VERSION; an
									// equal or lower number posts nothing.
									int version = Integer.parseInt(updateInfo.getmVersion());
									int currentVersionCode =  GlobalApp.getInstance().getVersionCode(MainFragActivity.this);
									if(version > currentVersionCode) {
										// Sent through the handler so the preference writes and
										// the dot change run on the handler's thread.
										hanlder.sendEmptyMessage(HAS_NEW_VERSION);
									}
									
								}

							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					public void onError(Throwable ex, boolean isOnCallback) {
						hasCheck = true;
						if(ex instanceof HttpException) {
							HttpException httpEx = (HttpException)ex;
							int errorCode = httpEx.getCode();
							String errorMsg = httpEx.getMessage();
							String result = httpEx.getResult();
							
						}
					}
					
					@Override
					public void onCancelled(CancelledException cex) {

					}
					
					@Override
					public void onFinished() {

					}
				});
	}
}
