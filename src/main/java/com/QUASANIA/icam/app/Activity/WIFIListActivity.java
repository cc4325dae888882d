/*
 * Scans for Wi-Fi networks on a worker thread, keeps only non-empty SSIDs that
 * GlobalApp.isEKENDevices accepts, sorts them with WifiComparator and shows them in a list once
 * wifiCheckHandler receives SCAN_WIFI_START. Tapping a row joins that network with the built-in
 * default password. If that attempt already failed for the SSID, the user is asked for a password
 * instead. Each attempt runs on its own thread, polls SDKSession.prepareSession, and posts
 * RECONNECT_SUCCESS or RECONNECT_FAILED back to the handler. On success, redirectToMain saves the
 * credentials held in the shared sportDVSSID, sportDVPWD and sportDVSEC fields, stores a
 * DeviceInfo row and opens Main.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.FilterInfo;
import com.QUASANIA.icam.app.Data.WifiComparator;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.adapter.WifiListAdapter;
import com.QUASANIA.icam.app.common.ExitApp;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.controller.UIDisplayResource;
import com.QUASANIA.icam.app.controller.sdkApi.CameraProperties;
import com.QUASANIA.icam.app.controller.sdkApi.SDKSession;
import com.QUASANIA.icam.app.fuction.CameraAwake;
import com.QUASANIA.icam.app.fuction.WifiCheck;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * 搜索完局域网之后展示Wifi
 * @ClassName: WIFIListActivity
 */
public class WIFIListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	/**连接成功**/
	private static final int RECONNECT_SUCCESS = 1;
	/**无法连接**/
	private static final int RECONNECT_FAILED = 2;
	/**重新扫描**/
	private static final int SCAN_WIFI_START = 3;
	/**不是OpenWiFi**/
	private static final int RECONNECT_OTHER = 4;
	/**WIFI前缀**/
	private static final String PREFIX = "ICAM-";
	/** DC类型**/
	private static final String DEVICES_TYPE_DC = "DC";
	/** SD类型**/
	private static final String DEVICES_TYPE_SD = "SD";
	private WifiManager wifiManager;
	/**
	 * Filtered, sorted scan results; the adapter is built from this list, so a list-view position
	 * indexes it directly. Each scan reassigns it.
	 */
	private List<ScanResult> list;
	private WifiCheck wifiCheck;
	private ListView wifiList;
	/**
	 * Password tried first by connectDevices for every network not yet in noDefaultPWDList.
	 */
	private final String defaultPassword = "1234567890";
	private TextView wifi_list_title;
	private ImageView all_add_devices;
	private RelativeLayout watermark_layout;
	private ImageView title_come_back;
	private int reconnectTime =0;
	private GlobalApp globalApp;
	/**
	 * Set on the main thread before a connect thread starts, then read by that thread and later by
	 * redirectToMain.
	 */
	private String sportDVSSID;
	private String sportDVPWD;
	private int sportDVSEC;
	/**
	 * Comes from the "add_devices_type" extra, default 0; values 1, 2 and 3 pick the GlobalApp add
	 * method in redirectToMain, and any other value adds nothing there.
	 */
	private int devicesType;
	/**
	 * SSID connected at scan time, handed to the adapter with the results.
	 */
	private String mCurrentSSID = "";
	private Timer connectTimer;
	/**
	 * progressDialog belongs to the password flow, progressDialog2 to the default-password flow,
	 * progressDialogScan to scanning; the handler dismisses whichever ones exist.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialog1;
	private ProgressDialog progressDialog2;
	private ProgressDialog progressDialogScan;
	/**
	 * SSIDs whose default-password attempt failed; startWifiScan recreates it, so a rescan forgets
	 * earlier failures.
	 */
	private List<ScanResult> noDefaultPWDList;
	List<DeviceInfo> dlist;
	private CameraProperties cameraProperties;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifiactivity_layout);
		GlobalApp.getInstance().setAppContext(this.getApplicationContext());
		// Later getCurrentApp calls, such as those in the scan thread and password dialog, resolve
		// to this activity.
		GlobalApp.getInstance().setCurrentApp(this);
		ExitApp.getInstance().addActivity(this);

		wifiCheck = new WifiCheck();
		globalApp = GlobalApp.getInstance();
		devicesType = getIntent().getIntExtra("add_devices_type", 0);
		initWidget();
		startWifiScan();
	}
	
	/**
	 * 初始化UI
	 */
	private void initWidget(){
		wifiList = (ListView) findViewById(R.id.wifi_list);
		wifi_list_title  = (TextView) findViewById(R.id.activity_title);
		wifi_list_title.setText(R.string.search_devices_wifi);
//		设置背景
		all_add_devices = (ImageView) findViewById(R.id.eidt_all_add_devices);
		all_add_devices.setBackgroundResource(R.drawable.new_add_add_devices_select);
		all_add_devices.setVisibility(View.VISIBLE);
		all_add_devices.setOnClickListener(this);
		title_come_back = (ImageView) findViewById(R.id.left_img_back);
		title_come_back.setVisibility(View.VISIBLE);
		title_come_back.setOnClickListener(this);
		watermark_layout = (RelativeLayout) findViewById(R.id.watermark_layout);
	}
	
	/**
	 * 开始初步扫描WIFI
	 */
	public void startWifiScan(){
		// Not cancellable, so the user waits until SCAN_WIFI_START dismisses it.
		progressDialogScan = new ProgressDialog(WIFIListActivity.this);       
		progressDialogScan.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialogScan.setMessage(getString(R.string.scan_wifi));        
		progressDialogScan.setCancelable(false);                         
		progressDialogScan.show(); 
		new Thread(new Runnable(){
			public void run(){
				wifiManager = (WifiManager) globalApp.getCurrentApp()
						.getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
				wifiManager.startScan();
//				等待扫描WIFI
				try {
					// Waits a fixed 4 s rather than for a scan-complete broadcast; getScanResults
					// then returns whatever results the system holds at that moment.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				noDefaultPWDList = new ArrayList<ScanResult>();
				if(list!=null){
					list.clear();
				}
				list = wifiManager.getScanResults();
				WifiInfo wifiInfo =wifiManager.getConnectionInfo();
				mCurrentSSID = wifiInfo.getSSID();
				Log.d("tiger", "list.size(): "+list.size());
				// Example: with SSIDs [A, "", B], index 1 is removed, ii drops to 0 and the loop
				// then checks B at index 1, so no entry is skipped.
				for(int ii =0;ii<list.size();ii++){
					Log.d("tiger", "wifiManager.calculateSignalLevel(list.get(ii).level,4): "+WifiManager.calculateSignalLevel(list.get(ii).level,4));
					if(list.get(ii).SSID.equals("") || !GlobalApp.getInstance().isEKENDevices(WIFIListActivity.this,list.get(ii).SSID)){
						// 删除后下一项移到当前位置，需重新检查
						list.remove(ii);
						ii--;
						continue;
					}
				}
				WifiComparator comparator = new WifiComparator();
				Collections.sort(list, comparator);
				// Adapter work must happen on the UI thread, so the result goes through the
				// handler.
				wifiCheckHandler.obtainMessage(SCAN_WIFI_START).sendToTarget();
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		String currentSSID = list.get(position).SSID;
		boolean isInput = false;
		// Matches by SSID string, so any earlier failed result with the same name triggers the
		// password prompt.
		for(int i = 0 ; i < noDefaultPWDList.size(); i ++){
			if(noDefaultPWDList.get(i).SSID.equals(currentSSID)){
				isInput = true;
			}
		}
		// First tap on a network uses the default password; after that fails, the next tap on it
		// prompts instead.
		if (isInput) {
			passwordDialog(position);
		}else{
			connectDevices(position);
		}
	}
	
	/**
	 * @Description 创建输入密码连接对话框
	 * @param position
	 */
	public void passwordDialog(final int position){
		final AlertDialog.Builder builder=new AlertDialog.Builder(WIFIListActivity.this);
		builder.setCancelable(false);
		builder.setTitle(R.string.import_password);
		RelativeLayout passwordLayout=(RelativeLayout)LayoutInflater.from(WIFIListActivity.this).inflate(R.layout.input_password, null);
		final EditText password=(EditText)passwordLayout.findViewById(R.id.password);
		builder.setView(passwordLayout);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Hides the keyboard before the dialog closes and the progress dialog appears.
				InputMethodManager imm = (InputMethodManager) globalApp.getCurrentApp().getSystemService(INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				String temp=password.getText().toString();
				// An empty entry only shows a toast; the positive button still closes the dialog,
				// so the user must tap the row again.
				if(temp!=null&&temp.length()!=0){
//					连接本地基站
					sportDVSSID = list.get(position).SSID;
					sportDVPWD = temp;
					sportDVSEC = wifiCheck.getSecurity(list.get(position));
					wifiCheck.connectWifi(sportDVSSID, sportDVPWD, sportDVSEC);
					new Thread() {
						@Override
						public void run() {
							boolean hasConecct = false;
							// Up to 10 tries, each after a 1.5 s sleep, so roughly 15 s plus
							// prepareSession time before failure is reported.
							int retryCount = 10;
							while (!hasConecct 
									&& (retryCount > 0)) {
								try {
									sleep(1500);
									hasConecct = SDKSession
											.prepareSession();
									// Counted on every pass, successful or not.
									retryCount--;
									if (hasConecct) {
										// Saves the typed password in preferences keyed by the
										// SSID; the default-password path does not do this.
										PreferencesUtils.saveValue(WIFIListActivity.this,
												sportDVSSID, sportDVPWD);
										wifiCheckHandler
												.obtainMessage(RECONNECT_SUCCESS)
												.sendToTarget();
										hasConecct = true;
									}

								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
							// Failure is posted once, only after every retry is used.
							if (!hasConecct) {
								wifiCheckHandler
										.obtainMessage(RECONNECT_FAILED)
										.sendToTarget();
							}
						}
					}.start();
					// Shown after the thread starts; the handler dismisses it on either outcome.
					progressDialog = new ProgressDialog(WIFIListActivity.this);       
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
					progressDialog.setMessage(getString(R.string.connecting_now));        
					progressDialog.setCancelable(false);                         
					progressDialog.show(); 
				}else{
					Toast.makeText(WIFIListActivity.this, R.string.wifi_password_null, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				
			}
			
		});
		builder.create().show();
	}
	
	/**
	 * Runs on the main thread from the RECONNECT_SUCCESS case, after a session has been prepared.
	 */
	private void redirectToMain() {
		UIDisplayResource.createInstance();
		UIDisplayResource.getinstance().initUIDisplayResource();
		cameraProperties = new CameraProperties();
		// 添加camera日期
		if (cameraProperties.hasFuction(CameraProperties.PROPERTY_DATE)) {
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd HHmmss");
			// Produces eight date digits, a 'T', six time digits, and then ".0" from the next
			// line, e.g. yyyyMMddTHHmmss.0.
			String temp = myFmt.format(date).replaceAll(" ", "T");
			temp += ".0";
			cameraProperties.setCameraDate(temp);
		}
		CameraAwake cameraAwake = new CameraAwake(this);
		cameraAwake.saveSsid();
		// Stores the connected network's SSID, password and security type in GlobalApp.
		GlobalApp.getInstance().saveSportDVSSID(sportDVSSID);
		GlobalApp.getInstance().saveSportDVPWD(sportDVPWD);
		GlobalApp.getInstance().saveSportDVSEC(sportDVSEC);
		switch (devicesType) {
		case 1:
			GlobalApp.getInstance().addIPC();
			break;
		case 2:
			GlobalApp.getInstance().addSportDV();
			break;
		case 3:
			GlobalApp.getInstance().addAUTO();
			break;
		default:
			break;
		}
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceSSID(sportDVSSID);
		deviceInfo.setDevicePWD(sportDVPWD);
		deviceInfo.setSEC(sportDVSEC);
		String username=GlobalApp.getInstance().mUserName;
		// A null or empty user name is stored as "".
		username=TextUtils.isEmpty(username)?"":username;
		deviceInfo.setUserName(username);
		deviceInfo.setHasSYNC(DeviceInfo.HASSYNCFALSE);
		deviceInfo.setHasDelete(DeviceInfo.HASDELETEFALSE);
		// Looks up the filter rule for this SSID; its name and type decide how the device is
		// labelled.
		FilterInfo info = GlobalApp.getInstance().getSSID2Rule(sportDVSSID);
		String dName;
		int deviceType;
		if (info != null) {
			dName = info.getmName();
//			如果 dName为null或""重新获取
			if (dName==null || dName.equals("")) {
				dName = GlobalApp.getInstance().devicesDefaultName(
						Integer.parseInt(info.getmType()));
			}
			deviceType = Integer.parseInt(info.getmType());
		} else {
			// With no matching rule the device is saved under the unknown-type label with type -1.
			dName = getString(R.string.devies_type_unkown);
			deviceType = -1;
		}

		deviceInfo.setDeviceType(deviceType);
		deviceInfo.setDeviceName(dName);
		DBUtil dbUtil = new DBUtil(WIFIListActivity.this);
		dbUtil.addDevices(deviceInfo);
		// Dismisses whichever connect dialog this path created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}
		if (progressDialog2 != null) {
			progressDialog2.dismiss();
		}
		Intent intent = new Intent(WIFIListActivity.this,
				Main.class);
		startActivity(intent);
		// Finishing stops Back from returning to this list after Main opens.
		WIFIListActivity.this.finish();
	}

	/**
	 * Created during field initialization on the main thread, so it runs on the main looper and
	 * can touch views.
	 */
	private final Handler wifiCheckHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.e("tigertiger","handleMessage" );
			switch (msg.what) {
			case RECONNECT_SUCCESS:
				if(connectTimer !=null ) connectTimer.cancel();
				redirectToMain();
				break;

			case RECONNECT_FAILED:
				Toast.makeText(WIFIListActivity.this, R.string.wifipassword_fail, Toast.LENGTH_LONG).show();
				try {
					// Tears down any partly prepared session; exceptions are only logged so the
					// dialogs still close.
					SDKSession.destroySession();
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (progressDialog1 != null) {
					progressDialog1.dismiss();
				}
				if (progressDialog2 != null) {
					progressDialog2.dismiss();
				}
				if(connectTimer !=null ) connectTimer.cancel();

				break;
				//扫描设备
			case SCAN_WIFI_START:
				// Only the dismiss is guarded; the adapter is rebuilt and set on every scan.
				if(progressDialogScan != null && progressDialogScan.isShowing())
					progressDialogScan.dismiss();
					WifiListAdapter wifiListAdapter =
							new WifiListAdapter (globalApp.getCurrentApp(),list,mCurrentSSID);
					wifiList.setAdapter(wifiListAdapter);
					// Row clicks are handled only after the first scan finishes, so
					// noDefaultPWDList and list exist when onItemClick runs.
					wifiList.setOnItemClickListener(WIFIListActivity.this);
				break;
			// Shows the no_connect_openwifi toast and closes progressDialog and progressDialog1
			// only; progressDialog2 is left as is.
			case RECONNECT_OTHER:
				Toast.makeText(WIFIListActivity.this, R.string.no_connect_openwifi, Toast.LENGTH_LONG).show();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (progressDialog1 != null) {
					progressDialog1.dismiss();
				}
				if(connectTimer !=null ) connectTimer.cancel();
				
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.eidt_all_add_devices:
			// Rescans, which also clears noDefaultPWDList.
			startWifiScan();
			break;
		case R.id.left_img_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Description 尝试连接到对应的Wifi
	 * 
	 * @param position
	 */
	public void connectDevices(final int position) {
		progressDialog2 = new ProgressDialog(WIFIListActivity.this);       
		progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog2.setMessage(getString(R.string.connecting_now));        
		progressDialog2.setCancelable(false);                         
		progressDialog2.show(); 
		// Picks the tapped network and fixes its credentials before the worker thread reads them.
		sportDVSSID = list.get(position).SSID;
		sportDVPWD = defaultPassword;
		sportDVSEC = wifiCheck.getSecurity(list.get(position));
		new Thread() {
			public void run() {
				wifiCheck.connectWifi(sportDVSSID, sportDVPWD, sportDVSEC);
				// Up to 5 more connect requests, each followed by a 1.5 s wait, until the phone
				// reports the target SSID as connected.
				int retry = 5;
				while (!wifiCheck.isWifiConnected(WIFIListActivity.this,
						sportDVSSID) && retry >0) {
					Log.e("shao",
							"--------  ssid : " + sportDVSSID
									+ " retry :" + retry);
					wifiCheck.connectWifi(sportDVSSID, sportDVPWD, sportDVSEC);
					retry --;
					try {
						sleep(1500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				boolean hasConecct = false;
				// A session is prepared only when the phone is on the target network; otherwise
				// the attempt fails at once.
				if (!wifiCheck.isWifiConnected(WIFIListActivity.this, sportDVSSID)) {
					hasConecct = false;
				} else {
					// Up to 5 prepareSession tries, 1.5 s apart.
					int retryCount = 5;
					while (!hasConecct && (retryCount > 0)) {
						try {
							sleep(1500);
							hasConecct = SDKSession.prepareSession();
							System.out.println("hasConecct=" + hasConecct
									+ "___retryCount=" + retryCount);
							Log.e("retryCount", "--------retryCount");
							retryCount--;
							if(hasConecct){
								wifiCheckHandler.obtainMessage(RECONNECT_SUCCESS).sendToTarget();
								hasConecct =true;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (!hasConecct) {
					// 不是默认密码所以连接不上
					noDefaultPWDList.add(list.get(position));
					wifiCheckHandler.obtainMessage(RECONNECT_FAILED).sendToTarget();
				}
			}
		}.start();
	}
}
