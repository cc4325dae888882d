/*
 * Lists nearby camera Wi-Fi networks, connects to the one the user taps, then records the device
 * and opens the main screen. onCreateView starts a background scan that enables Wi-Fi, filters and
 * sorts results into list, and posts SCAN_WIFI_START to wifiCheckHandler, which fills the
 * ListView. A tap goes to connectDevices with a fixed default password, or to passwordDialog if
 * that SSID already failed with it. Each path joins the network through WifiCheck and polls
 * SDKSession.prepareSession on a worker thread. Workers report only through handler messages, and
 * RECONNECT_SUCCESS leads to redirectToMain, which reads the sportDV fields set by the chosen
 * path.
 */
package com.QUASANIA.icam.app.frag;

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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Activity.Main;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.WifiComparator;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.adapter.WifiListAdapter;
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

public class MoreFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    private Context mContext;
    /**
     * Message codes for wifiCheckHandler; worker threads post them with
     * obtainMessage(...).sendToTarget().
     */
    private static final int RECONNECT_SUCCESS = 0x001;
    private static final int RECONNECT_FAILED = 0x002;
    private static final int SCAN_WIFI_START = 3;
    private static final int RECONNECT_OTHER = 4;
    private ListView wifiList;
    private TextView wifi_list_title;
    private RelativeLayout watermark_layout;
    private WifiManager wifiManager;
    private WifiCheck wifiCheck;
    private ProgressDialog progressDialog, progressDialog1, progressDialog2,
            progressDialogScan;
    /**
     * list holds the filtered, sorted scan results and backs the adapter, so a position from
     * onItemClick indexes it directly. noDefaultPWDList holds entries where the default password
     * led to no session, and it is recreated empty on every scan.
     */
    private List<ScanResult> list, noDefaultPWDList;
    /**
     * The network chosen by the last connect path; each path sets these three values before its
     * worker starts, and redirectToMain persists them.
     */
    private String sportDVSSID;
    private String sportDVPWD;
    private int sportDVSEC;
    private CameraProperties cameraProperties;
    private TextView activity_title, all_add_devices;
    private GlobalApp globalApp;
    private int devicesType;
    private Timer connectTimer;
    private int reconnectTime = 0;
    List<DeviceInfo> dlist;
    private static final String PREFIX = "EKEN";
    private static final String DEVICES_TYPE_SD = "SD";
    private static final String DEVICES_TYPE_DC = "DC";

    /**
     * SSID of the current connection as reported by WifiInfo, handed to WifiListAdapter; it stays
     * empty until the first scan finishes.
     */
    private String mCurrentSSID = "";
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment;
     * workers post here so dialogs, Toasts, the adapter and navigation are handled on that thread.
     */
    private final Handler wifiCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("tigertiger", "handleMessage");
            switch (msg.what) {
                case RECONNECT_OTHER:
                    Toast.makeText(mContext, R.string.no_connect_openwifi,
                            Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (progressDialog1 != null) {
                        progressDialog1.dismiss();
                    }
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    break;
                case SCAN_WIFI_START:
                    // startWifiScan creates progressDialogScan before it starts the thread that
                    // posts this code.
                    progressDialogScan.dismiss();
                    // An empty or missing result only shows the watermark layout and leaves any
                    // earlier adapter on the ListView.
                    if (list != null && list.size() != 0) {
                        watermark_layout.setVisibility(View.GONE);
                        WifiListAdapter wifiListAdapter = new WifiListAdapter(
                                globalApp.getCurrentApp(), list, mCurrentSSID);
                        wifiList.setAdapter(wifiListAdapter);
                        wifiList.setOnItemClickListener(MoreFragment.this);
                    } else {
                        watermark_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                // Dismisses whichever of the three connect dialogs exist, because any connect path
                // may have posted this, then records the device and moves to Main.
                case RECONNECT_SUCCESS:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (progressDialog1 != null) {
                        progressDialog1.dismiss();
                    }
                    if (progressDialog2 != null) {
                        progressDialog2.dismiss();
                    }
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    redirectToMain();
                    break;
                case RECONNECT_FAILED:

                    Toast.makeText(mContext, R.string.wifipassword_fail, Toast.LENGTH_LONG)
                            .show();
                    // Any exception from tearing down the session is swallowed so the dialogs
                    // below are still dismissed.
                    try {
                        SDKSession.destroySession();
                    } catch (Exception e) {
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
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * mContext supplies dialogs and Toasts; when it is null, initWidget takes the hosting activity
     * instead.
     */
    public MoreFragment(Context mContext) {
        super();
        this.mContext = mContext;
    }

    public MoreFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.wifiactivity_layout, container, false);
        // initWidget must run first because startWifiScan needs mContext for its dialog, and
        // globalApp must be set before the scan thread reads it.
        initWidget(view);
        wifiCheck = new WifiCheck();
        globalApp = GlobalApp.getInstance();
        startWifiScan();

        return view;
    }

    /**
     * 初始化 View
     */
    private void initWidget(View view) {
        if (mContext == null)
            mContext = getActivity();
        wifiList = (ListView) view.findViewById(R.id.wifi_list);
        // wifi_list_title and activity_title look up the same view, so the later setText decides
        // the visible title.
        wifi_list_title = (TextView) view.findViewById(R.id.activity_title);
        wifi_list_title.setText(R.string.wifi_setting);
        activity_title = (TextView) view.findViewById(R.id.activity_title);
        activity_title.setText(R.string.search_devices_wifi);
        watermark_layout = (RelativeLayout) view
                .findViewById(R.id.watermark_layout);
    }

    public void startWifiScan() {
        // The non-cancelable spinner stays up until the SCAN_WIFI_START message dismisses it.
        progressDialogScan = new ProgressDialog(mContext);
        progressDialogScan.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogScan.setMessage(getString(R.string.scan_wifi));
        progressDialogScan.setCancelable(false);
        progressDialogScan.show();
        /**
         * 1、打开wifi，并等待一定时间；当状态为wifi可用时，进行下一步操作
         * 2、将搜索到的Eken设备添加到list中，并制定适配器为Listview设置适配器
         */
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a worker thread because of the fixed 4 s sleep after enabling Wi-Fi,
                // which would otherwise block the UI.
                wifiManager = (WifiManager) globalApp.getCurrentApp()
                        .getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                // Recreating this list forgets which networks needed a typed password, so after a
                // rescan a tap tries the default password again.
                noDefaultPWDList = new ArrayList<ScanResult>();
                if (list != null) {
                    list.clear();
                }
                list = wifiManager.getScanResults();

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                mCurrentSSID = wifiInfo.getSSID();

                Log.d("tiger", "list.size(): " + list.size());
                // The index advances only when an entry stays, because remove shifts later entries
                // down; for [A, B] with A dropped, ii stays 0 and the next pass checks B. Entries
                // with an empty SSID or one GlobalApp does not accept as a device are dropped.
                for (int ii = 0; ii < list.size();) {
                    Log.d("tiger", "wifiManager.calculateSignalLevel(list.get(ii).level,4): " + WifiManager.calculateSignalLevel(list.get(ii).level,4));
                    if ((list.get(ii).SSID.equals(""))
                            || !GlobalApp.getInstance().isEKENDevices(mContext, list.get(ii).SSID)) {
                        list.remove(ii);
                    } else {
                        ii++;
                    }
                }

                // 排序
                WifiComparator comparator = new WifiComparator();
                // WifiComparator defines the order; the adapter shows entries in this order and
                // tap positions refer to it.
                Collections.sort(list, comparator);

                // Posting hands the finished list to the handler thread, which dismisses the scan
                // dialog and builds the adapter.
                wifiCheckHandler.obtainMessage(SCAN_WIFI_START).sendToTarget();

            }
        }).start();
    }

    /**
     * Wifi未加密的情况下，弹出密码设置对话框；如果Wifi加密，则为输入密码对话框
     */
    private void noPasswordDialog(final int position, final String mima) {
        // The confirm path uses mima as given and follows passwordDialog's steps, except that
        // nothing is saved to preferences and progressDialog1 is the spinner.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.connect_wifi);
        LinearLayout passwordLayout = (LinearLayout) LayoutInflater.from(
                getActivity()).inflate(R.layout.no_password, null);
        builder.setView(passwordLayout);
        builder.setPositiveButton(R.string.connecting_now,
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        sportDVSSID = list.get(position).SSID;
                        sportDVPWD = mima;
                        // The security type comes from the scan entry, not from user input.
                        sportDVSEC = wifiCheck.getSecurity(list.get(position));

                        wifiCheck.connectWifi(sportDVSSID, sportDVPWD,
                                sportDVSEC);
                        new Thread() {
                            public void run() {
                                // Up to 10 session attempts, 1.5 s apart, so about 15 s before
                                // failure is reported. A failed or interrupted attempt counts
                                // too. Exactly one of success or failure is posted.
                                boolean hasConecct = false;
                                int retryCount = 10;
                                while (!hasConecct && retryCount > 0) {
                                    try {
                                        sleep(1500);
                                        hasConecct = SDKSession
                                                .prepareSession();
                                        System.out.println("hasConecct="
                                                + hasConecct + "___retryCount="
                                                + retryCount);
                                        retryCount--;
                                        if (hasConecct) {
                                            wifiCheckHandler
                                                    .obtainMessage(
                                                            RECONNECT_SUCCESS)
                                                    .sendToTarget();
                                            hasConecct = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        retryCount--;
                                    }
                                }
                                if (!hasConecct) {
                                    wifiCheckHandler.obtainMessage(
                                            RECONNECT_FAILED).sendToTarget();
                                }
                            }
                        }.start();
                        // The spinner is shown after the thread starts; the thread's first attempt
                        // waits 1.5 s, and the handler dismisses progressDialog1 on either result.
                        progressDialog1 = new ProgressDialog(mContext);
                        progressDialog1
                                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog1.setMessage(mContext
                                .getString(R.string.connecting_now));
                        progressDialog1.setCancelable(false);
                        progressDialog1.show();
                    }
                });

        // Cancel only closes the dialog; no network change is made.
        builder.setNegativeButton(R.string.gallery_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    /**
     * Asks for a password for the entry at position in list; cancel leaves every field unchanged.
     */
    public void passwordDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.import_password);
        final RelativeLayout passwordLayout = (RelativeLayout) LayoutInflater
                .from(getActivity()).inflate(R.layout.input_password, null);
        final EditText password = (EditText) passwordLayout
                .findViewById(R.id.password);
        builder.setView(passwordLayout);
        builder.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) globalApp
                                .getCurrentApp().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard tied to the password field before the input is
                        // read.
                        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                        String temp = password.getText().toString();
                        // An empty entry only shows a Toast; the AlertDialog still closes on its
                        // positive button, so the user must tap the network again.
                        if (temp != null && temp.length() != 0) {
                            sportDVSSID = list.get(position).SSID;
                            sportDVPWD = temp;
                            sportDVSEC = wifiCheck.getSecurity(list.get(position));

                            wifiCheck.connectWifi(sportDVSSID, sportDVPWD,
                                    sportDVSEC);

                            // 进行连接
                            new Thread() {

                                @Override
                                public void run() {
                                    // Same ten polls 1.5 s apart as in noPasswordDialog, but a
                                    // password that yields a session is also stored.
                                    boolean hasConecct = false;
                                    int retryCount = 10;
                                    while (!hasConecct && retryCount > 0) {
                                        try {
                                            sleep(1500);
                                            hasConecct = SDKSession
                                                    .prepareSession();
                                            retryCount--;
                                            if (hasConecct) {
                                                // Stores the SSID and typed password through
                                                // PreferencesUtils before success is posted, using
                                                // getActivity() from this worker thread.
                                                PreferencesUtils.saveValue(
                                                        getActivity(),
                                                        sportDVSSID,
                                                        sportDVPWD);
                                                wifiCheckHandler
                                                        .obtainMessage(
                                                                RECONNECT_SUCCESS)
                                                        .sendToTarget();
                                                hasConecct = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            retryCount--;
                                        }
                                    }
                                    if (!hasConecct) {
                                        wifiCheckHandler.obtainMessage(
                                                RECONNECT_FAILED).sendToTarget();
                                    }
                                }
                            }.start();
                            // progressDialog belongs to this path; the handler dismisses it on
                            // success or failure.
                            progressDialog = new ProgressDialog(mContext);
                            progressDialog
                                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(mContext
                                    .getString(R.string.connecting_now));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } else {
                            Toast.makeText(mContext, R.string.wifi_password_null,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
        builder.setNegativeButton(R.string.gallery_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    /**
     * 当成功连接上设备之后，保存设备信息并跳转到主界面
     */
    private void redirectToMain() {
        // Reached from RECONNECT_SUCCESS after SDKSession.prepareSession returned true, and reads
        // the sportDV fields set by the path that posted it.
        UIDisplayResource.createInstance();
        UIDisplayResource.getinstance().initUIDisplayResource();
        // 获取当前时间，进行同步
        cameraProperties = new CameraProperties();

        // The camera clock is set only if the camera reports the date property.
        if (cameraProperties.hasFuction(CameraProperties.PROPERTY_DATE)) {
            long time = System.currentTimeMillis();
            Date date = new Date(time);

            SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd HHmmss");
            // For a clock of 14:05:09 the format gives the date digits, a space, then 140509; the
            // space becomes T and .0 is appended, so the string ends in T140509.0.
            // SimpleDateFormat uses the phone's default time zone.
            String temp = myFmt.format(date).replaceAll(" ", "T");
            temp = temp + ".0";
            cameraProperties.setCameraDate(temp);
        }

        CameraAwake cameraAwake = new CameraAwake(mContext);
        // Saves the SSID through CameraAwake, then the same SSID, password and security through
        // GlobalApp.
        cameraAwake.saveSsid();

        GlobalApp.getInstance().saveSportDVSSID(sportDVSSID);
        GlobalApp.getInstance().saveSportDVPWD(sportDVPWD);
        GlobalApp.getInstance().saveSportDVSEC(sportDVSEC);

        // devicesType values 1, 2 and 3 pick which GlobalApp add method runs; any other value adds
        // nothing.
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
        }

        // 将设备加入本地数据库
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceSSID(sportDVSSID);
        deviceInfo.setDevicePWD(sportDVPWD);
        deviceInfo.setDeviceType(GlobalApp.getInstance().getDevicesType(
                sportDVSSID));
        deviceInfo.setSEC(sportDVSEC);
        String username = GlobalApp.getInstance().mUserName;

        // TextUtils.isEmpty is also true for null, so a missing user name is stored as an empty
        // string.
        if (TextUtils.isEmpty(username)) {
            username = "";
        }
        deviceInfo.setUserName(username);
        deviceInfo.setHasSYNC(DeviceInfo.HASSYNCFALSE);
        deviceInfo.setHasDelete(DeviceInfo.HASDELETEFALSE);

        String dName;
        // Types 0, 1 and 2 map to their own name strings; any other value gets the unknown-type
        // name.
        int type = GlobalApp.getInstance().getDevicesType(sportDVSSID);
        if (type == 0) {
            dName = mContext.getString(R.string.sport_dv);
        } else if (1 == type) {
            dName = mContext.getString(R.string.devices_type_dash);
        } else if (2 == type) {
            dName = mContext.getString(R.string.device_type_special);
        } else {
            dName = mContext.getString(R.string.devies_type_unkown);
        }
        deviceInfo.setDeviceName(dName);

        DBUtil dbUtil = new DBUtil(mContext);
        dbUtil.addDevices(deviceInfo);

        // Main is started from mContext; this fragment is not finished here.
        Intent intent = new Intent(mContext, Main.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // isInput becomes true if any remembered entry has the tapped SSID; the loop does not stop
        // at the first match.
        String currentSSID = list.get(position).SSID;
        boolean isInput = false;
        for (int i = 0; i < noDefaultPWDList.size(); i++) {
            if (noDefaultPWDList.get(i).SSID.equals(currentSSID)) {
                isInput = true;
            }
        }
        if (isInput) {
            // 没有免密设备的ssid，固需弹出密码输入框
            passwordDialog(position);
        } else {
            connectDevices(position);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Tries the fixed default password for the entry at position; on failure the entry is
     * remembered, so the next tap on it asks for a password.
     */
    public void connectDevices(final int position) {
        progressDialog2 = new ProgressDialog(mContext);
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog2.setMessage(mContext.getString(R.string.connecting_now));
        progressDialog2.setCancelable(false);
        progressDialog2.show();

        // Set on the calling thread before the worker starts; the worker and later redirectToMain
        // read them.
        sportDVSSID = list.get(position).SSID;
        sportDVPWD = "1234567890";
        sportDVSEC = wifiCheck.getSecurity(list.get(position));

        new Thread() {
            public void run() {
                wifiCheck.connectWifi(sportDVSSID, sportDVPWD,
                        sportDVSEC);
                // First phase: after the initial connectWifi, re-issues it up to 5 times while
                // WifiCheck reports the SSID not connected, sleeping 1.5 s after each, so about
                // 7.5 s at most; session polling starts either way.
                int retry = 5;
                while (!wifiCheck.isWifiConnected(mContext, sportDVSSID) && retry > 0) {
                    Log.e("retryCount", "--------  ssid : " + sportDVSSID + " retry :" + retry);
                    wifiCheck.connectWifi(sportDVSSID, sportDVPWD,
                            sportDVSEC);
                    retry--;
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Second phase: up to 10 prepareSession attempts 1.5 s apart, with failed and
                // thrown attempts counted alike; success posts RECONNECT_SUCCESS once and ends the
                // loop.
                boolean hasConecct = false;
                int retryCount = 10;
                while (!hasConecct && retryCount > 0) {
                    try {
                        sleep(1500);
                        hasConecct = SDKSession.prepareSession();
                        System.out.println("hasConecct=" + hasConecct
                                + "___retryCount=" + retryCount);

                        Log.e("retryCount", "--------retryCount");
                        retryCount--;
                        if (hasConecct) {
                            wifiCheckHandler.obtainMessage(RECONNECT_SUCCESS)
                                    .sendToTarget();
                            hasConecct = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryCount--;
                    }
                }
                // The entry is recorded before RECONNECT_FAILED is posted, so onItemClick sends
                // this SSID to passwordDialog until startWifiScan recreates noDefaultPWDList.
                if (!hasConecct) {
                    /**
                     * 使用默认密码连接不上，下次需输入密码
                     */
                    noDefaultPWDList.add(list.get(position));
                    wifiCheckHandler.obtainMessage(RECONNECT_FAILED)
                            .sendToTarget();
                }
            }

        }.start();

    }
}
