/*
 * Lists the current user's saved camera devices under a banner header and connects to one when it
 * is tapped. A tap joins the device's Wi-Fi on a worker thread, then retries SDK session setup on
 * a second thread; either thread reports through appStartHandler, which opens Main or shows a
 * toast. onCreateView builds the widgets and the image fetcher and starts an async fetch of
 * product filter rules into the database. onStart picks a banner type, reloads the device list,
 * starts a scheduler that flips the banner pager, and uploads unsynced devices; onStop stops that
 * scheduler, so the two calls must pair. allDevicesHandler is handed to the list adapter and takes
 * the message codes for adding, deleting and progress dialogs.
 */
package com.QUASANIA.icam.app.frag;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Activity.Main;
import com.QUASANIA.icam.app.Activity.WIFIListActivity;
import com.QUASANIA.icam.app.Data.BannerBean;
import com.QUASANIA.icam.app.Data.BannerInfo;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.FilterInfo;
import com.QUASANIA.icam.app.ExtendComponent.MyListView;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.adapter.AllDevicesAdapter;
import com.QUASANIA.icam.app.common.ExitApp;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.common.WriteLogToDevice;
import com.QUASANIA.icam.app.controller.UIDisplayResource;
import com.QUASANIA.icam.app.controller.sdkApi.CameraProperties;
import com.QUASANIA.icam.app.controller.sdkApi.SDKSession;
import com.QUASANIA.icam.app.fuction.CameraAwake;
import com.QUASANIA.icam.app.fuction.WifiCheck;
import com.QUASANIA.icam.app.fuction.WrapContentHeightViewPager;
import com.QUASANIA.icam.app.permission.android.permissions.dispatcher.PermissionUtils;
import com.QUASANIA.icam.app.utils.DensityUtils;
import com.QUASANIA.icam.app.utils.ImageCache;
import com.QUASANIA.icam.app.utils.ImageFetcher;
import com.QUASANIA.icam.app.utils.PreferencesUtils;
import com.icatch.wificam.customer.ICatchWificamLog;
import com.icatch.wificam.customer.type.ICatchLogLevel;
import com.lidroid.xutils.BitmapUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Acts as its own listener for the add-device button and for list item clicks and long clicks, so
 * every click path goes through onClick, onItemClick or onItemLongClick.
 */
public class AllDevicesFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Result codes posted to appStartHandler: success opens Main, fail and other close the
     * progress dialog and show a toast, and retry only logs.
     */
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAIL = 1;
    public static final int CONNECT_RETRY = 2;
    private static final int CONNECT_OTHER = 3;

    /**
     * Request code that onRequestPermissionsResult matches before acting on the location
     * permission result.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10;

    /**
     * Flag values for showTipDialog; each picks what the dialog's positive button does: open
     * location settings, re-request permission, or open the app's details page.
     */
    private static final int DIALOG_MESSAGE_ACTIVATE = 1;
    private static final int DIALOG_MESSAGE_PERMISSION = 2;
    private static final int DIALOG_MESSAGE_DETAILS = 3;
    /**
     * Backing list shared with mDevicesAdapter; showNewDevices clears and refills this same
     * instance, so the adapter never needs a new reference.
     */
    private ArrayList<DeviceInfo> mDevicesInfos = new ArrayList<>();
    private Context mContext;
    protected Resources mResources;
    private MyListView mListView;
    private RelativeLayout watermark_layout;
    private TextView mWifiActivityTitle;
    private AllDevicesAdapter mDevicesAdapter;
    private TextView addDevices;
    private ImageView eidt_all_add_devices;
    private WifiCheck wifiCheck;
    private ProgressDialog progressDialog;

    private WrapContentHeightViewPager guidePages;
    private ImageView[] imageViews;
    private Boolean isHaveAD = true;
    private ArrayList<ImageView> viewList = new ArrayList<>();
    private List<BannerInfo> mAdvertisements = new ArrayList<>();
    /**
     * GET_AD_SUCCESS is handled by appStartHandler, while the show and hide codes are handled by
     * allDevicesHandler, so each must be sent to its own handler.
     */
    private static final int GET_AD_SUCCESS = 4;
    private static final int REFRESH_AD_HREAD_SHOW = 5;
    private static final int REFRESH_AD_HREAD_HIDE = 6;
    private MyViewPagerAdapter mPagerAdapter;
    /**
     * Index of the banner page to show next; written by ViewPagerTask on the scheduler thread and
     * by NavigationPageChangeListener, and read on the UI thread by handler.
     */
    private int currentItem;
    private PageIndicator mIndicator;

    private CameraProperties cameraProperties;
    /**
     * Banner category picked in onStart from the saved recognition type.
     */
    private String type;
    private View header;

    private final static String IMAGE_CACHE_DIR = "images";
    private ImageFetcher mImageFetcher = null;
    private ImageCache.ImageCacheParams imageCacheParams = null;
    /**
     * Created anew in each onStart and shut down in each onStop, so every start gets a fresh
     * single-thread scheduler.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private static final String AD_TYPE_DV = "ad_type_dv";
    private static final String AD_TYPE_IPC = "ad_type_ipc";
    private static final String AD_TYPE_OTHER = "ad_type_other";
    private static final String AD_TYPE_AUTO = "ad_type_auto";
    private Timer connectTimer;
    private int reconnectTime;
    private ProgressDialog reConProgressDialog;

    /**
     * Leaves mContext null; initWidget then falls back to the hosting activity.
     */
    public AllDevicesFragment() {
    }

    public AllDevicesFragment(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.all_devices_layout, container, false);
        // initWidget runs first so that mContext has been filled from the activity before it is
        // handed to GlobalApp and to the image cache below.
        initWidget(rootView);
        GlobalApp.getInstance().setAppContext(mContext);
        GlobalApp.getInstance().setCurrentApp(getActivity());
        ExitApp.getInstance().addActivity(getActivity());
        wifiCheck = new WifiCheck();
        WriteLogToDevice.initConfiguration();
        // The image fetcher decodes to the screen width and keeps a memory cache sized by the 0.25
        // fraction set on these cache parameters.
        imageCacheParams = new ImageCache.ImageCacheParams(mContext, IMAGE_CACHE_DIR);
        imageCacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new ImageFetcher(mContext, GlobalApp.SCREEN_WIDTH);
        mImageFetcher.addImageCache(getFragmentManager(), imageCacheParams);
        mImageFetcher.setImageFadeIn(false);
        // Returns at once; the rule list arrives later in the HTTP callback and is written to the
        // database there.
        getProductFilter();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // -1 is the default when nothing is saved. 0 maps to the DV type and 1 to the auto type;
        // any other value, including -1, flips a coin between the two.
        int recog = PreferencesUtils.getValue(mContext, "recognitionType", -1);
        switch (recog) {
            case 0:
                type = AD_TYPE_DV;
                break;
            case 1:
                type = AD_TYPE_AUTO;
                break;
            default:
                Random random = new Random();
                boolean flag = random.nextBoolean();
                if (flag) {
                    type = AD_TYPE_DV;
                } else {
                    type = AD_TYPE_AUTO;
                }
                break;
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every banner page rather
        // than keeping the existing ones.
        mPagerAdapter.notifyDataSetChanged();
        showNewDevices();

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // First page flip after 1 second, then one every 5 seconds until onStop shuts the executor
        // down.
        scheduledExecutorService.scheduleAtFixedRate(new ViewPagerTask(), 1, 5, TimeUnit.SECONDS);
        // Runs on each start, so devices left unsynced by a failed upload are sent again next
        // time.
        syncHasConnectDevices();
    }

    @Override
    public void onStop() {
        // shutdown stops future flips; onStart always creates a new executor, so nothing reuses
        // this one.
        scheduledExecutorService.shutdown();
        super.onStop();
    }

    /**
     * Loads saved banners, wires the banner pager and indicator into a list header, and attaches
     * the device adapter. The header must be added before setAdapter.
     */
    private void initWidget(View view) {
        if (mContext == null)
            mContext = getActivity();
        DBUtil dbUtil = new DBUtil(mContext);
        mAdvertisements = dbUtil.getAllBanner();
        eidt_all_add_devices = (ImageView) view.findViewById(R.id.eidt_all_add_devices);
        eidt_all_add_devices.setBackgroundResource(R.drawable.new_add_add_devices);
        eidt_all_add_devices.setVisibility(View.VISIBLE);
        eidt_all_add_devices.setOnClickListener(this);
        watermark_layout = (RelativeLayout) view.findViewById(R.id.watermark_layout);
        mWifiActivityTitle = (TextView) view.findViewById(R.id.activity_title);
        mWifiActivityTitle.setText(R.string.all_versions);
        mListView = (MyListView) view.findViewById(R.id.all_devices_list);
        // Inflated without a parent because the same header view is later removed from and
        // re-added to the list by allDevicesHandler.
        header = LayoutInflater.from(mContext).inflate(R.layout.viewpage_header, null);
        guidePages = (WrapContentHeightViewPager) header.findViewById(R.id.viewpage_header);
        mIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
        mPagerAdapter = new MyViewPagerAdapter();
        guidePages.setAdapter(mPagerAdapter);
        mIndicator.setViewPager(guidePages);

        fillGuanggao(mAdvertisements);
        mPagerAdapter.setListViews(viewList);

        // The adapter receives allDevicesHandler, the handler whose codes add devices, delete by
        // position and show or hide the reconnect dialog.
        mDevicesAdapter = new AllDevicesAdapter(mDevicesInfos, mContext, allDevicesHandler, GlobalApp.getInstance().isZhLanguage());
        // With the header in place, list positions are shifted by one row; hasAddHeader tells
        // onItemClick and deleteDevices to resolve items through the adapters instead of indexing
        // mDevicesInfos directly.
        mListView.addHeaderView(header);
        hasAddHeader = true;
        mListView.setAdapter(mDevicesAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }


    /**
     * Clears GlobalApp's selector list before reloading devices from the database.
     */
    private void onStartInvoked() {
        GlobalApp.getInstance().clearSelectorList();
        showNewDevices();
    }

    /**
     * Runs on the UI thread after a successful session. It sets up display resources, pushes the
     * phone's clock to the camera if supported, records the SSID, and opens Main.
     */
    private void redirectToMain() {
        UIDisplayResource.createInstance();
        UIDisplayResource.getinstance().initUIDisplayResource();
        cameraProperties = new CameraProperties();
        if (cameraProperties.hasFuction(CameraProperties.PROPERTY_DATE)) {
            long time = System.currentTimeMillis();
            final Date date = new Date(time);
            // The pattern "yyyyMMdd HHmmss" has its space replaced with "T" and ".0" appended,
            // giving a value shaped like yyyyMMddTHHmmss.0 for setCameraDate.
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd HHmmss");
            String temp = myFmt.format(date);
            temp = temp.replaceAll(" ", "T");
            temp += ".0";
            cameraProperties.setCameraDate(temp);
        }
        CameraAwake cameraAwake = new CameraAwake(mContext);
        cameraAwake.saveSsid();

        // Closes the connecting dialog shown in onItemClick before leaving for Main.
        if (progressDialog != null)
            progressDialog.dismiss();
        Intent intent = new Intent(mContext, Main.class);
        startActivity(intent);
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button closes every activity registered
     * with ExitApp.
     */
    private void redirectToExit() {
        AlertDialog.Builder AppExit = new AlertDialog.Builder(mContext);
        AppExit.setMessage(mContext.getString(R.string.dialog_timeout));
        AppExit.setPositiveButton(R.string.dialog_btn_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ExitApp.getInstance().exit();
            }
        });
        AlertDialog dialog = AppExit.create();
        dialog.setCancelable(false);
        dialog.show();
        Log.d("AppStart", "dialog.show()");
    }

    /**
     * Called from worker threads; the message is delivered on the looper of the thread that
     * created appStartHandler, which is where the fragment was constructed.
     */
    private void sendConnectMsg(int what) {
        appStartHandler.obtainMessage(what).sendToTarget();
    }

    /**
     * Turns connect results into UI actions; GET_AD_SUCCESS rebuilds the banner pages.
     */
    private final Handler appStartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.e("AppStart", "what =  " + msg.what);
            switch (msg.what) {
                case CONNECT_SUCCESS:
                    redirectToMain();
                    break;
                case CONNECT_FAIL:
                    // The dialog may be null when no tap started a connection, hence the null
                    // check.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Log.d("AppStartAppStart", "CONNECT_FAIL");
                    redirectToWifiList();
                    break;
                case CONNECT_RETRY:
                    Log.d("AppStartAppStart", "CONNECT_RETRY");
                    Log.d("AppStartAppStart", "CONNECT_RETRY");
                    break;
                case CONNECT_OTHER:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(mContext, R.string.no_connect_openwifi, Toast.LENGTH_SHORT).show();
                    break;
                case GET_AD_SUCCESS:
                    fillGuanggao(mAdvertisements);
                    break;
            }
        }
    };

    /**
     * Creates the log folder under external storage if needed and turns on system, file, RTP and
     * PTP logging at INFO level in the camera SDK.
     */
    public void enableSDKLog() {
        Log.d("AppStartAppStart", ".....................................");
        String path = Environment.getExternalStorageDirectory().toString() + "/IcatchWifiCamera_SDK_Log";
        File fileDCIM = Environment.getExternalStorageDirectory();
        ICatchWificamLog.getInstance().setFileLogPath(path);
        Log.d("AppStart", "path: " + path);
        if (path != null) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        ICatchWificamLog.getInstance().setSystemLogOutput(true);
        ICatchWificamLog.getInstance().setFileLogOutput(true);
        ICatchWificamLog.getInstance().setRtpLog(true);
        ICatchWificamLog.getInstance().setPtpLog(true);
        ICatchWificamLog.getInstance().setRtpLogLevel(ICatchLogLevel.ICH_LOG_LEVEL_INFO);
        ICatchWificamLog.getInstance().setPtpLogLevel(ICatchLogLevel.ICH_LOG_LEVEL_INFO);
    }

    /**
     * Starts a thread that tries SDKSession.prepareSession up to 10 times. Each try is preceded by
     * a 1.5-second sleep, so total waiting is at most about 15 seconds plus the calls themselves.
     */
    public void connectSportDVDevices(final String ssid) {//Indicate that prepare the session
        Thread connectThread = new Thread() {
            @Override
            public void run() {
                //Sleep for the fist time wait the device opening the wifi network and get the ip
                boolean hasConecct = false;
                int retryCount = 10;
                while (!hasConecct && retryCount > 0) {
                    try {
                        // The first sleep gives the device time to bring up its network and hand
                        // out an address before the first attempt.
                        sleep(1500);
                        hasConecct = SDKSession.prepareSession();
                        retryCount--;
                        // A success posts CONNECT_SUCCESS once, and the loop condition then ends
                        // the loop.
                        if (hasConecct) {
                            sendConnectMsg(CONNECT_SUCCESS);
                            hasConecct = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception uses up an attempt just like a false result, so the loop
                        // still ends after 10 tries.
                        retryCount--;
                    }
                }
                // Only after every attempt has failed is CONNECT_FAIL posted, so exactly one
                // result message leaves this thread.
                if (!hasConecct) {
                    sendConnectMsg(CONNECT_FAIL);
                }
            }
        };
        connectThread.start();
    }


    /**
     * Only shows a toast asking the user to turn on Wi-Fi; it does not open any screen.
     */
    public void redirectToWifiList() {
        Toast.makeText(mContext, R.string.no_connect_openwifi, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a scan capability string by substring, checking WEP first. For example,
     * "[WPA2-PSK-CCMP]" gives SECURITY_WPA, "[WEP]" gives SECURITY_WEP, "[ESS]" gives
     * SECURITY_NONE, and a string containing both gives WEP. A null result throws
     * NullPointerException.
     */
    public int getSecurity(String result) {
        if (result.contains("WEP")) {
            return WifiCheck.SECURITY_WEP;
        } else if (result.contains("WPA")) {
            return WifiCheck.SECURITY_WPA;
        }
        return WifiCheck.SECURITY_NONE;
    }

    public void showNewDevices() {
        DBUtil dbUtil = new DBUtil(mContext);
        // Devices are looked up by the user name held in GlobalApp; a null result from the
        // database is treated as an empty list.
        List<DeviceInfo> devicesList = dbUtil.getDevicesByUser(GlobalApp.getInstance().mUserName);
        if (devicesList == null)
            devicesList = new ArrayList<>();
        mDevicesInfos.clear();
        mDevicesInfos.addAll(devicesList);
        if (mDevicesInfos.size() == 0) {
            watermark_layout.setVisibility(View.GONE);
        } else {
            watermark_layout.setVisibility(View.GONE);
        }
        // Must follow the in-place refill so the adapter redraws from the updated shared list.
        mDevicesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eidt_all_add_devices:
                // On Android 6.0 and above, location services and ACCESS_FINE_LOCATION are needed
                // before opening the Wi-Fi list. Below that, the list opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Location services off: the dialog's positive button opens the system
                    // location settings.
                    if (!GlobalApp.getInstance().isLocationEnabled(mContext)) {
                        String msg = mContext.getResources().getString(R.string.open_wifi_Permission);
                        showTipDialog(DIALOG_MESSAGE_ACTIVATE, msg);
                        return;
                    }
                    String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                    if (PermissionUtils.hasSelfPermissions(mContext, permission)) {
                        startActivity(new Intent(mContext, WIFIListActivity.class));
                    } else {
                        // When the system asks for a rationale, a tip dialog explains first, and
                        // its positive button repeats the request. Otherwise both location
                        // permissions are requested at once.
                        if (PermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            String msg = mContext.getResources().getString(R.string.need_acces_fine_location);
                            showTipDialog(DIALOG_MESSAGE_PERMISSION, msg);
                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                                    , MY_PERMISSIONS_REQUEST);
                        }
                    }

                } else {
                    startActivity(new Intent(mContext, WIFIListActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the Wi-Fi list with the requested device type in the "add_devices_type" extra.
     */
    public void addDevices(int devicesType) {
        Intent intent = new Intent(mContext, WIFIListActivity.class);
        intent.putExtra("add_devices_type", devicesType);
        startActivity(intent);
    }


    @Override
    public void onItemClick(final AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        DeviceInfo devicesInfo = null;
        if (hasAddHeader) {
            // With the header present, positions count the header row, so the list's own adapter
            // resolves them; indexing mDevicesInfos with them would be off by one. The header row
            // yields null here.
            devicesInfo = (DeviceInfo) (arg0.getAdapter()).getItem(arg2);
        } else {
            devicesInfo = mDevicesInfos.get(arg2);
        }
        // The banner header row carries no device
        if (devicesInfo == null)
            return;
        // The dialog cannot be cancelled and stays until appStartHandler dismisses it on success,
        // fail or other.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mContext.getString(R.string.dialog_connecting_to_cam));
        progressDialog.setCancelable(false);
        progressDialog.show();
        final DeviceInfo info = devicesInfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wi-Fi is switched on and given 3 seconds before the first connect request to the
                // device's network.
                wifiCheck.openWifi();
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String ssid = info.getDeviceSSID();
                wifiCheck.connectWifi(ssid, info.getDevicePWD(), info.getSEC());
                // Up to 5 more connect requests, 1.5 seconds apart, while the phone is not on the
                // device's SSID, so roughly 7.5 extra seconds at most.
                int retry = 5;
                while (!wifiCheck.isWifiConnected(mContext, ssid) && retry > 0) {
                    Log.e("devconn", "--------  ssid : " + ssid + " retry :" + retry);
                    wifiCheck.connectWifi(ssid, info.getDevicePWD(), info.getSEC());
                    retry--;
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A final check decides the outcome. On success the session retries run on the
                // separate thread started by connectSportDVDevices, which posts the result itself.
                if (!wifiCheck.isWifiConnected(mContext, ssid)) {
                    sendConnectMsg(CONNECT_FAIL);
                } else {
                    connectSportDVDevices(info.getDeviceSSID());
                }
            }
        }).start();

    }

    /**
     * Rebuilds viewList and pushes it to the pager adapter. The loop runs once, so there is a
     * single banner page decoded from a bundled drawable.
     */
    public void fillGuanggao(List<BannerInfo> advertisements) {
        viewList.clear();
        int length = 1;
        for (int i = 0; i < length; ++i) {
            final ImageView adImageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.pager_imageview, null);

            if (i == 0) {
                Bitmap bitmap = ReadBitmapById(mContext, R.drawable.banner_ad_frist);
                // Target width is the screen width less 20 dp converted by DensityUtils. getBitmap
                // scales uniformly to it: with a 1020-px target, a 510x300 bitmap becomes
                // 1020x600.
                Bitmap b = AllDevicesFragment.getBitmap(bitmap,
                        GlobalApp.SCREEN_WIDTH - DensityUtils.dip2pxForRes(mContext.getResources(), 20),
                        GlobalApp.SCREEN_HEIGHT);
                adImageView.setImageBitmap(b);
            }
            viewList.add(adImageView);
        }
        // setListViews copies the views, so clearing viewList on the next rebuild does not empty
        // the adapter.
        mPagerAdapter.setListViews(viewList);

    }


    /**
     * Pager adapter whose pages are prebuilt ImageViews. instantiateItem adds the stored view
     * itself, so a view must have no parent when its page is created, and destroyItem removes it
     * again.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<ImageView> mListViews = new ArrayList<>();
        BitmapUtils bitmapUtils = new BitmapUtils(mContext);

        public void setListViews(List<ImageView> imageViews) {
            // Copies the given views into the adapter's own list and notifies the pager, so later
            // changes to the caller's list do not change the pages.
            mListViews.clear();
            mListViews.addAll(imageViews);
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView adImageView = mListViews.get(position);

            container.addView(adImageView);
            return adImageView;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are the views themselves, so identity comparison is enough to match a view to
            // its page object.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager destroy and recreate every page on each
            // notifyDataSetChanged, so replaced views actually appear.
            return POSITION_NONE;// 刷新视图
        }
    }

    /**
     * Uploads the user's unsynced devices and marks them synced from the server's reply. No
     * request is made when the user name is empty or nothing is pending.
     */
    private void syncHasConnectDevices() {
        DBUtil dbUtil = new DBUtil(mContext);
        List<DeviceInfo> mDeviceInfosForSYNC = null;
        String userName = GlobalApp.getInstance().mUserName;
        if (!TextUtils.isEmpty(userName))
            mDeviceInfosForSYNC = dbUtil.getDeviceInfosNoSYNC(userName);
        if (mDeviceInfosForSYNC == null || mDeviceInfosForSYNC.size() <= 0)
            return;
        JSONArray deviceInfoArray = new JSONArray();
        try {
            for (int i = 0; i < mDeviceInfosForSYNC.size(); i++) {
                JSONObject deviceInfo = new JSONObject();
                DeviceInfo device = mDeviceInfosForSYNC.get(i);
                // Each device becomes an object with wifiPwd, dName, unique set to the SSID, and
                // hasDelete. The whole array goes with the session id in one "data" form field.
                deviceInfo.put("wifiPwd", device.getDevicePWD());
                String dName = device.getDeviceName();
                // An empty name falls back to the rule name that GlobalApp matches from the SSID,
                // or to the localized unknown-type string when no rule matches.
                if (dName == null || TextUtils.isEmpty(dName)) {
                    FilterInfo info = GlobalApp.getInstance().getSSID2Rule(device.getDeviceSSID());
                    if (info != null)
                        dName = info.getmName();
                    else
                        dName = mContext.getString(R.string.devies_type_unkown);
                }
                deviceInfo.put("dName", dName);
                deviceInfo.put("unique", device.getDeviceSSID());
                deviceInfo.put("hasDelete", device.getHasDelete());
                deviceInfoArray.put(deviceInfo);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceInfos", deviceInfoArray);
            jsonObject.put("sessionId", GlobalApp.getInstance().sessionId);
            RequestParams requestParams = new RequestParams("https://camserver.example/" + "device_register.php");
            requestParams.addBodyParameter("data", jsonObject.toString());

            // The callback runs after this method returns; dbUtil is captured from the enclosing
            // call and used there to write the results.
            x.http().post(requestParams, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        // The reply must be a JSON array of objects with unique and resultCode; a
                        // parse failure leaves every device unsynced for a later attempt.
                        JSONArray resultArray = new JSONArray(result);
                        System.out.println("jsonObject" + resultArray.toString());
                        List<DeviceInfo> mDeviceInfosForSYNCResult = new ArrayList<>();
                        if (resultArray == null || resultArray.length() <= 0)
                            return;
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject joResult = resultArray.getJSONObject(i);
                            String unique = joResult.getString("unique");
                            int resultCode = joResult.getInt("resultCode");
                            // Entries with code -1 are skipped. Other codes collect the SSID with
                            // HASSYNCTRUE for updateDeviceInfosHasSYNC, and code 10008 also
                            // deletes the local record through deleteDeviceInfo with true.
                            if (resultCode == -1)
                                continue;
                            DeviceInfo deviceInfo = new DeviceInfo();
                            deviceInfo.setDeviceSSID(unique);
                            deviceInfo.setHasSYNC(DeviceInfo.HASSYNCTRUE);
                            mDeviceInfosForSYNCResult.add(deviceInfo);
                            if (resultCode == 10008)
                                dbUtil.deleteDeviceInfo(deviceInfo, true);
                            else {
                                mDeviceInfosForSYNCResult.add(deviceInfo);
                            }
                        }
                        if (mDeviceInfosForSYNCResult != null && mDeviceInfosForSYNCResult.size() > 0)
                            dbUtil.updateDeviceInfosHasSYNC(mDeviceInfosForSYNCResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // The failure details are read into locals only; the sync flags stay
                    // unchanged, so the same devices are sent again on the next onStart or add.
                    if (ex instanceof HttpException) { // 网络错误
                        HttpException httpEx = (HttpException) ex;
                        int responseCode = httpEx.getCode();
                        String responseMsg = httpEx.getMessage();
                        String errorResult = httpEx.getResult();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests banner data from the server and stores it. A resultCode of "200" saves the banners
     * and posts REFRESH_AD_HREAD_SHOW; any other code saves an empty list and posts
     * REFRESH_AD_HREAD_HIDE.
     */
    private void getAdvertisement() {
        final RequestParams requestParams = new RequestParams("https://camserver.example/");
        try {
            JSONObject json = new JSONObject();
            json.put("c", "ad");
            json.put("m", "get_banner");
            json.put("", "1");
            json.put("channelId", 10007);
            requestParams.addBodyParameter("data", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    List<BannerInfo> data = new ArrayList<>();
                    DBUtil db = new DBUtil(mContext);
                    if (rootObj != null) {
                        if (rootObj.getString("resultCode").equals("200")) {
                            JSONArray jsonArray = rootObj.getJSONArray("content");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                BannerInfo bannerInfo = new BannerInfo();
                                JSONObject jsonObj = jsonArray.getJSONObject(i);

                                // Each content element may carry a type_0 and a type_1 object.
                                // Each one found is stored at once as a BannerBean tagged with its
                                // parent type and the element index.
                                JSONObject dvObject = jsonObj.optJSONObject("type_0");//type_0 ad_type_dv
                                if (dvObject != null) {
                                    BannerBean bannerBean = new BannerBean();
                                    bannerInfo.setmTypeDV(AD_TYPE_DV);
                                    bannerBean.setmParentType(AD_TYPE_DV);
                                    bannerBean.setmPicUrl(dvObject.getString("pic"));
                                    bannerBean.setmContentUrl(dvObject.getString("url"));
                                    bannerBean.setmIndex(String.valueOf(i));
                                    db.addBannerBean(bannerBean);
                                }
                                JSONObject autoObject = jsonObj.optJSONObject("type_1");//type_1 ad_type_auto
                                if (autoObject != null) {
                                    BannerBean bannerBean = new BannerBean();
                                    bannerInfo.setmTypeAuto(AD_TYPE_AUTO);
                                    bannerBean.setmParentType(AD_TYPE_AUTO);
                                    bannerBean.setmPicUrl(autoObject.getString("pic"));
                                    bannerBean.setmContentUrl(autoObject.getString("url"));
                                    bannerBean.setmIndex(String.valueOf(i));
                                    db.addBannerBean(bannerBean);
                                }

                                bannerInfo.setmTypeIPC("");
                                bannerInfo.setmTypeOther("");
                                // The height is read from the "higth" key. A missing key throws
                                // JSONException, which skips saveBanner, although beans already
                                // added stay in the database.
                                bannerInfo.setmHeight(jsonObj.getString("higth"));
                                bannerInfo.setmWidth(jsonObj.getString("width"));
                                bannerInfo.setmIndex(String.valueOf(i));
                                data.add(bannerInfo);
                            }
                            db.saveBanner(data);
                            allDevicesHandler.sendEmptyMessage(REFRESH_AD_HREAD_SHOW);
                        } else {
                            db.saveBanner(data);
                            allDevicesHandler.sendEmptyMessage(REFRESH_AD_HREAD_HIDE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * True while the banner header is attached to the list. It selects how positions are resolved
     * in onItemClick and deleteDevices, and turns REFRESH_AD_HREAD_SHOW into a no-op.
     */
    private boolean hasAddHeader = false;


    /**
     * Returning true consumes the long press, so no item click follows it and nothing else
     * happens.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
        return true;
    }

    /**
     * Shows a dialog titled with the choose-operation string, built from item_menu_layout with its
     * rename and delete views.
     */
    public void showMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.choise_operate);
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_menu_layout, null);
        TextView renameView = (TextView) view.findViewById(R.id.devices_rename);
        TextView deleteView = (TextView) view.findViewById(R.id.devices_delete);
        builder.setView(view);
        builder.create().show();
    }

    /**
     * Posts the device rule request. Only a "200" reply is parsed, into FilterInfo objects saved
     * through saveProductFilter; other codes and parse errors leave the stored rules as they were.
     */
    public void getProductFilter() {
        JSONObject object = new JSONObject();
        try {
            object.put("c", "device");
            object.put("m", "get_rule_info");
            object.put("v", "1");
            object.put("channelId", 10007);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestParams requestParams = new RequestParams("https://camserver.example/");
        requestParams.addBodyParameter("data", object.toString().trim());
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    if (rootObj.getString("resultCode").equals("200")) {
                        List<FilterInfo> filterList = new ArrayList<>();
                        JSONArray filterArray = rootObj.getJSONArray("content");
                        for (int i = 0; i < filterArray.length(); i++) {
                            FilterInfo filter = new FilterInfo();
                            JSONObject filterObj = filterArray.getJSONObject(i);
                            filter.setmType(filterObj.getString("type"));
                            filter.setmRule(filterObj.getString("rule"));
                            filter.setIsHide(filterObj.getString("is_hide"));
                            filter.setmName(filterObj.getString("name"));
                            filter.setIs_edit(filterObj.getString("is_edit"));
                            filterList.add(filter);
                        }
                        DBUtil dbUtil = new DBUtil(mContext);
                        dbUtil.saveProductFilter(filterList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void deleteDevices(int position) {
        DeviceInfo devicesInfo = null;
        if (hasAddHeader) {
            // With the header attached, the position is taken as an index into mDevicesAdapter,
            // not into the list view, so callers pass adapter positions.
            devicesInfo = (DeviceInfo) (mDevicesAdapter.getItem(position));
        } else {
            devicesInfo = mDevicesInfos.get(position);
        }

        DBUtil dbUtil = new DBUtil(mContext);
        boolean isDelete = false;
        if (devicesInfo.getHasSYNC() == DeviceInfo.HASDELETEFALSE)
            isDelete = true;
        // The in-memory entry is removed and the list redrawn only when the database reports the
        // delete succeeded, so list and database stay aligned.
        if (dbUtil.deleteDeviceInfo(devicesInfo, isDelete)) {
            mDevicesInfos.remove(devicesInfo);
            mDevicesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the system screen where location services are switched on.
     */
    public void openSystemLocation() {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(viewIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // Only the first result is checked, which is ACCESS_FINE_LOCATION because it comes
            // first in the requested array.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(mContext, WIFIListActivity.class));
                return;
            }
            // A denial leads to a tip dialog whose positive button opens the app's details page,
            // where the user can grant the permission by hand.
            String msg = mContext.getResources().getString(R.string.get_permission_by_settings);
            showTipDialog(DIALOG_MESSAGE_DETAILS, msg);
            return;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The flag is captured by the button listener and decides its action when pressed. The
     * negative button has no listener and just closes the dialog.
     */
    public void showTipDialog(int flag, String msg) {
        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (flag) {
                            case DIALOG_MESSAGE_ACTIVATE:
                                openSystemLocation();
                                break;
                            case DIALOG_MESSAGE_PERMISSION:
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                                        , MY_PERMISSIONS_REQUEST);
                                break;
                            case DIALOG_MESSAGE_DETAILS:
                                GlobalApp.openAppSelfDetails(mContext);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.setting_no, null)
                .create().show();
    }

    /**
     * Scales uniformly so the width equals screenWidth. For example, screenWidth 1080 and a 540-px
     * bitmap give scale 2.0. A bitmap with zero width or height is returned unchanged.
     */
    public static Bitmap getBitmap(Bitmap bitmap, int screenWidth,
                                   int screenHight) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap newbmp = bitmap;

        // 下面这段代码是根据图片大小进行屏幕适配
        if (w > 0 && h > 0) {
            Matrix matrix = new Matrix();
            float scale = (float) screenWidth / w;
            matrix.postScale(scale, scale);
            newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            // createBitmap can return the source itself when no scaling is needed. The equality
            // check keeps that returned bitmap from being recycled; otherwise the source is
            // recycled, and callers must not use it afterwards.
            if (bitmap != null && !bitmap.equals(newbmp) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return newbmp;
    }


    /**
     * Decodes a raw resource as RGB_565, 2 bytes per pixel instead of 4 and with no alpha channel.
     * It returns null when the data cannot be decoded.
     */
    public static Bitmap ReadBitmapById(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;

        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the scheduler thread and touches no views; it only advances the index and signals
     * handler.
     */
    private class ViewPagerTask implements Runnable {
        @Override
        public void run() {
            // The index alternates 0, 1, 0, 1 on each run.
            currentItem = (currentItem + 1) % 2; // 改变当前位置
            // The page switch itself is done on the UI thread by the handler
            handler.obtainMessage().sendToTarget();
        }
    }

    /**
     * Created with the fragment, so it runs on that thread's looper, where moving the pager is
     * allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            guidePages.setCurrentItem(currentItem);
        }

    };

    /**
     * Keeps currentItem equal to the page the user selects, so the next automatic flip continues
     * from that page.
     */
    class NavigationPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            currentItem = arg0;
        }
    }


    /**
     * Public so that the list adapter can post row actions to it; every case runs on the UI
     * thread.
     */
    public Handler allDevicesHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_AD_HREAD_SHOW:
                    // Skipped when the header is already attached, so repeated show messages do
                    // not stack headers.
                    if (hasAddHeader)
                        break;
                    DBUtil dbUtil = new DBUtil(mContext);
                    mAdvertisements = dbUtil.getAllBanner();

                    // A fresh pager adapter and indicator binding replace the old ones before the
                    // banner pages are rebuilt.
                    mPagerAdapter = new MyViewPagerAdapter();
                    guidePages.setAdapter(mPagerAdapter);
                    mIndicator.setViewPager(guidePages);

                    fillGuanggao(mAdvertisements);
                    mPagerAdapter.setListViews(viewList);
                    mListView.addHeaderView(header);
                    hasAddHeader = true;
                    // The list adapter is set again after addHeaderView, because a header added
                    // after setAdapter may not be wrapped on older Android versions.
                    mListView.setAdapter(mDevicesAdapter);
                    mDevicesAdapter.notifyDataSetChanged();
                    break;
                case REFRESH_AD_HREAD_HIDE:
                    // Removes the header and clears the flag, so positions again map straight onto
                    // mDevicesInfos.
                    mListView.removeHeaderView(header);
                    hasAddHeader = false;
                    break;
                case 22:
                    // The message carries a DeviceInfo to store. It is saved, then uploaded at
                    // once through syncHasConnectDevices.
                    DeviceInfo devicesInfo = (DeviceInfo) msg.obj;
                    DBUtil dbUtil1 = new DBUtil(mContext);
                    dbUtil1.addDevices(devicesInfo);
                    syncHasConnectDevices();
                    mDevicesAdapter.notifyDataSetChanged();
                    break;
                case 20:
                    WifiCheck wificheck = new WifiCheck();
                    // When GlobalApp recognises the current SSID, the phone leaves that network
                    // and all saved networks are re-enabled. The 1.5-second sleep then runs on the
                    // UI thread.
                    if (GlobalApp.getInstance().isEKENDevices(mContext, wifiCheck.getSSID())) {
                        wificheck.disconnectWifi(wificheck.getNetworkId());
                        wificheck.setAllWifiAble();
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String filePath = (String) msg.obj;
                    break;
                case 21:
                    // The message carries an Integer adapter position, which is passed on to
                    // deleteDevices.
                    int position = (int) msg.obj;
                    deleteDevices(position);
                    break;
                case 101:
                    // The progress dialog cannot be cancelled and stays until a 102 message
                    // dismisses it.
                    reConProgressDialog = new ProgressDialog(getActivity());
                    reConProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    reConProgressDialog.setMessage(mContext.getString(R.string.now_showing));
                    reConProgressDialog.setCancelable(false);
                    reConProgressDialog.show();
                    break;
                case 102:
                    if (reConProgressDialog != null)
                        reConProgressDialog.dismiss();
                    break;
            }
        }
    };
}
