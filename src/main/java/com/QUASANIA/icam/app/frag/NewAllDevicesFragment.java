/*
 * Shows the signed-in user's saved camera devices from the local database, plus a list of messages
 * fetched from the app server, and joins a device's Wi-Fi hotspot when one is tapped. onCreateView
 * inflates or reuses the layout, sets up the image fetcher and starts the product-rule download.
 * onStart then loads messages (skipped after a successful load), refills the device list and
 * uploads devices not yet synced. A tap starts a worker thread that joins the hotspot and then a
 * second thread that retries an SDK session; both report through appStartHandler, which opens Main
 * or shows a toast. The adapter and the network callbacks post codes to allDevicesHandler, and the
 * device list and message list are shared between these paths.
 */
package com.QUASANIA.icam.app.frag;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Activity.Main;
import com.QUASANIA.icam.app.Activity.WIFIListActivity;
import com.QUASANIA.icam.app.Data.BannerBean;
import com.QUASANIA.icam.app.Data.BannerInfo;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.FilterInfo;
import com.QUASANIA.icam.app.Data.MessageInfo;
import com.QUASANIA.icam.app.Data.Messages;
import com.QUASANIA.icam.app.ExtendComponent.DevicesListView;
import com.QUASANIA.icam.app.ExtendComponent.InformationListView;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.adapter.AllDevicesAdapter;
import com.QUASANIA.icam.app.adapter.MessageAdapter;
import com.QUASANIA.icam.app.common.ExitApp;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.controller.UIDisplayResource;
import com.QUASANIA.icam.app.controller.sdkApi.CameraProperties;
import com.QUASANIA.icam.app.controller.sdkApi.SDKSession;
import com.QUASANIA.icam.app.fuction.CameraAwake;
import com.QUASANIA.icam.app.fuction.WifiCheck;
import com.QUASANIA.icam.app.permission.android.permissions.dispatcher.PermissionUtils;
import com.QUASANIA.icam.app.utils.ImageCache;
import com.QUASANIA.icam.app.utils.ImageFetcher;
import com.icatch.wificam.customer.ICatchWificamLog;
import com.icatch.wificam.customer.type.ICatchLogLevel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NewAllDevicesFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request code for the location permission request; onRequestPermissionsResult handles only
     * this code and passes any other code to the superclass.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10; // 授权标示
    private static final String IMAGE_CACHE_DIR = "images";
    private AllDevicesAdapter mDevicesAdapter;
    /**
     * The adapter is built over this same list object, so showNewDevices clears and refills it in
     * place rather than replacing it.
     */
    private ArrayList<DeviceInfo> mDevicesInfos = new ArrayList<DeviceInfo>();
    private CameraProperties cameraProperties;
    private ImageView eidt_all_add_devices;
    private TextView mWifiActivityTitle;
    private DevicesListView devicesListview;
    private InformationListView messageListview;
    private WifiCheck wifiCheck;
    private ProgressDialog progressDialog;
    private ProgressDialog reConProgressDialog;
    private TextView tipDevices, tipMessage;
    private TextView noDevices;
    private ScrollView scrollView;
    private ProgressBar progress;
    private View rootView;
    private Context mContext;

    /**
     * The last entry's message ID is sent as msgId so the server returns only newer messages;
     * onError replaces the whole list with what the database holds.
     */
    private List<Messages> messagesList = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private ImageFetcher mImageFetcher = null;
    private ImageCache.ImageCacheParams imageCacheParams = null;
    /**
     * Set true by a reply that parses, and false on a JSON error or a network error; onStart only
     * refetches messages while it is false.
     */
    private boolean hasMessage = false;

    /**
     * Keeps the given context; when the no-argument constructor is used, onCreateView and
     * initWidget fill mContext from getActivity() instead.
     */
    public NewAllDevicesFragment(Context context) {
        super();
        mContext = context;
    }

    public NewAllDevicesFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("AllDevices", "--------------onCreateView ---------");
        // The view is kept across view recreation, so it is inflated only on the first call and
        // reused after that.
        if (rootView == null) {
            Log.e("AllDevices", "--------------onCreateView ---11111111------");
            rootView = inflater.inflate(
                    R.layout.new_all_devices_layout, container, false);
        }

        // A reused view may still be attached to its previous container, and returning a view that
        // already has a parent makes the framework throw IllegalStateException when it adds it
        // again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        if (null == mContext) {
            mContext = getActivity();
        }
        //用于设置图片的占用app缓存
        imageCacheParams = new ImageCache.ImageCacheParams(mContext,
                IMAGE_CACHE_DIR);
        // Lets the memory cache use a quarter of the app's available memory.
        imageCacheParams.setMemCacheSizePercent(0.25f); // Set memory缓存占用app内存百分比

        // The fetcher is sized to the screen width and later handed to MessageAdapter to load
        // message images.
        mImageFetcher = new ImageFetcher(mContext, GlobalApp.SCREEN_WIDTH);
        mImageFetcher.addImageCache(getFragmentManager(), imageCacheParams);
        mImageFetcher.setImageFadeIn(false);

        initWidget(rootView);
        GlobalApp.getInstance().setAppContext(mContext);
        GlobalApp.getInstance().setCurrentApp(getActivity());
        ExitApp.getInstance().addActivity(getActivity());
        wifiCheck = new WifiCheck();

        // Starts an asynchronous download of product rules, which are stored through DBUtil when
        // the reply arrives.
        getProductFilter();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("AllDevices", "--------------onStart ---------");

        // After one successful fetch the cached messagesList is shown again without a new request;
        // otherwise getDevicesMessage shows the spinner and requests messages.
        if(!hasMessage) {
            getDevicesMessage();
        }else {
            progress.setVisibility(View.GONE);
            messageListview.setVisibility(View.VISIBLE);
        }

        // The device list is reread from the database on every start, so devices added or removed
        // elsewhere show up, and any unsynced ones are uploaded.
        showNewDevices();
        syncHasConnectDevices();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("AllDevices", "--------------onStop ---------");
    }

    /**
     * Wires the header add icon and the empty-list text to the same Wi-Fi setup flow, and builds
     * the device adapter over mDevicesInfos with allDevicesHandler so the adapter can post
     * messages back to this fragment.
     */
    private void initWidget(View view) {
        if (null == mContext) {
            mContext = getActivity();
        }

        eidt_all_add_devices = (ImageView) view
                .findViewById(R.id.eidt_all_add_devices);
        eidt_all_add_devices.setBackgroundResource(R.drawable.new_add_add_devices);
        eidt_all_add_devices.setVisibility(View.VISIBLE);
        eidt_all_add_devices.setOnClickListener(this);

        mWifiActivityTitle = (TextView) view.findViewById(R.id.activity_title);
        mWifiActivityTitle.setText(R.string.all_versions);

        devicesListview = (DevicesListView) view
                .findViewById(R.id.devices_list_listview);
        messageListview = (InformationListView) view
                .findViewById(R.id.message_listview);
        tipDevices = (TextView) view.findViewById(R.id.tip_devices);
        tipMessage = (TextView) view.findViewById(R.id.tip_message);

        noDevices = (TextView) view.findViewById(R.id.no_devies);
        noDevices.setOnClickListener(this);

        progress = (ProgressBar) view.findViewById(R.id.message_progress);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        mDevicesAdapter = new AllDevicesAdapter(mDevicesInfos,
                mContext, allDevicesHandler,GlobalApp.getInstance().isZhLanguage());

        devicesListview.setAdapter(mDevicesAdapter);
        devicesListview.setOnItemClickListener(this);
    }

    /**
     * Runs on appStartHandler after an SDK session is prepared: it initialises display resources,
     * pushes the phone's clock to the camera when the camera supports the date property, saves the
     * SSID, dismisses the connecting dialog and opens Main.
     */
    private void redirectToMain() {

        UIDisplayResource.createInstance();
        UIDisplayResource.getinstance().initUIDisplayResource();
        // 获取日期
        cameraProperties = new CameraProperties();
        if (cameraProperties.hasFuction(CameraProperties.PROPERTY_DATE)) {
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            // The pattern is turned into the camera's date form by swapping the space for 'T' and
            // adding ".0", giving text shaped like yyyyMMddTHHmmss.0.
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd HHmmss");
            String temp = myFmt.format(date).replaceAll(" ", "T");
            temp += ".0";
            cameraProperties.setCameraDate(temp);
        }
        CameraAwake cameraAwake = new CameraAwake(mContext);

        cameraAwake.saveSsid();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(mContext, Main.class);
        startActivity(intent);
    }

    /**
     * Shows a dialog that cannot be cancelled, so its only button, which exits the app through
     * ExitApp, is the only way out.
     */
    private void redirectToExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.dialog_timeout));
        builder.setPositiveButton(R.string.dialog_btn_exit,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ExitApp.getInstance().exit();

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        Log.d("AppStart", "dialog.show()");
    }

    /**
     * Receives connection results posted from the worker threads, so dialog and activity work runs
     * on the handler's thread. Success opens Main, failure dismisses the spinner and shows a
     * toast, retry only logs, and the other code dismisses the spinner and shows the same toast
     * text.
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
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.d("AppStartAppStart", "CONNECT_FAIL");
                    redirectToWifiList();
                    break;
                case CONNECT_RETRY:
                    Log.d("AppStartAppStart", "CONNECT_RETRY");
                    Log.d("AppStartAppStart", "CONNECT_RETRY");
                    break;
                case CONNECT_OTHER:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(mContext, R.string.no_connect_openwifi,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The CONNECT codes are message codes for appStartHandler, the DIALOG_MESSAGE flags choose the
     * action in showTipDialog, and REQUEST_MESSAGE is the code getDevicesMessage posts to
     * allDevicesHandler.
     */
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAIL = 1;
    public static final int CONNECT_RETRY = 2;
    private static final int CONNECT_OTHER = 3;
    private static final int DIALOG_MESSAGE_ACTIVATE = 1;
    private static final int DIALOG_MESSAGE_PERMISSION = 2;
    private static final int DIALOG_MESSAGE_DETAILS = 3;
    private static final int REQUEST_MESSAGE = 7;


    /**
     * Posts to appStartHandler instead of touching views directly, because the callers run on
     * background threads.
     */
    private void sendConnectMsg(int what) {
        appStartHandler.obtainMessage(what).sendToTarget();
    }

    /**
     * Builds a log folder path under external storage, creates the folder if it does not exist,
     * points the camera SDK's file log at it, and turns on system output and file output plus RTP
     * and PTP logs at info level.
     */
    public void enableSDKLog() {
        Log.d("AppStartAppStart", ".....................................");
        String path = Environment.getExternalStorageDirectory().toString()
                + "/IcatchWifiCamera_SDK_Log";
        Environment.getExternalStorageDirectory();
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
        ICatchWificamLog.getInstance().setRtpLogLevel(
                ICatchLogLevel.ICH_LOG_LEVEL_INFO);
        ICatchWificamLog.getInstance().setPtpLogLevel(
                ICatchLogLevel.ICH_LOG_LEVEL_INFO);
    }

    /**
     * Makes at most 10 attempts to prepare an SDK session, sleeping 1.5 s before each attempt, so
     * the sleeps alone add up to about 15 s. For example, if the third attempt succeeds,
     * CONNECT_SUCCESS is posted after about 4.5 s and the loop ends. An exception also uses up an
     * attempt, and CONNECT_FAIL is posted only after all attempts fail.
     */
    public void connectSportDVDevices(final String ssid) {
        new Thread() {
            @Override
            public void run() {
                boolean hasConecct = false;
                int retryCount = 10;
                while (!hasConecct && retryCount > 0) {
                    try {
                        sleep(1500);
                        hasConecct = SDKSession.prepareSession();
                        retryCount--;
                        if (hasConecct) {
                            sendConnectMsg(CONNECT_SUCCESS);
                            hasConecct = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryCount--;
                    }
                }
                if (!hasConecct) {
                    sendConnectMsg(CONNECT_FAIL);
                }
            }
        }.start();
    }

    /**
     * Only shows a toast asking the user to open Wi-Fi; it does not open any screen.
     */
    public void redirectToWifiList() {
        Toast.makeText(mContext, R.string.no_connect_openwifi, Toast.LENGTH_SHORT).show();
    }


    /**
     * The WEP check comes first, so a string that contains both labels counts as WEP, and
     * "WPA2-PSK" matches WPA because it contains "WPA". The match is case-sensitive, and anything
     * else counts as an open network.
     */
    public int getSecurity(String result) {
        return (result.contains("WEP") ? WifiCheck.SECURITY_WEP : ((result.contains("WPA") ? WifiCheck.SECURITY_WPA : WifiCheck.SECURITY_NONE)));
    }

    /**
     * A null result from the database is treated as an empty list. The empty state then shows the
     * "no devices" text and hides the list and its heading, and a non-empty list does the reverse.
     */
    public void showNewDevices() {
        DBUtil dbUtil = new DBUtil(mContext);
        List<DeviceInfo> devicesList = dbUtil.getDevicesByUser(GlobalApp.getInstance().mUserName);
        if (devicesList == null) {
            devicesList = new ArrayList<DeviceInfo>();
        }
        mDevicesInfos.clear();
        mDevicesInfos.addAll(devicesList);

        if (mDevicesInfos.size() == 0) {
            noDevices.setVisibility(View.VISIBLE);
            tipDevices.setVisibility(View.GONE);
            devicesListview.setVisibility(View.GONE);
        } else {
            noDevices.setVisibility(View.GONE);
            tipDevices.setVisibility(View.VISIBLE);
            devicesListview.setVisibility(View.VISIBLE);
        }

        mDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * The header icon and the empty-list text both lead to the same permission-checked Wi-Fi setup
     * screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eidt_all_add_devices:
                openWifiListActivity();
                break;
            case R.id.no_devies:
                openWifiListActivity();
                break;
            default:
                break;
        }

    }
    /**
     * Message codes that getAdvertisement posts to allDevicesHandler after a banner reply.
     */
    private static final int GET_AD_SUCCESS = 4;
    private static final int REFRESH_AD_HREAD_SHOW = 5;
    private static final int REFRESH_AD_HREAD_HIDE = 6;
    /**
     * From Android 6.0 on, the location service must be on and fine location must be granted
     * before the Wi-Fi list opens. If the service is off, the ACTIVATE dialog is shown. If
     * permission is missing, either a rationale dialog is shown or fine and coarse location are
     * requested, and the result comes back in onRequestPermissionsResult. Before 6.0, permissions
     * are granted at install, so the screen opens directly.
     */
    public void openWifiListActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0才用动态权限

            //优先判断设备是否打开定位服务
            if (GlobalApp.isLocationEnabled(mContext)) {
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                // 检查该权限是否已经获取
                boolean hasPermission = PermissionUtils.hasSelfPermissions(mContext, permission);
                if (hasPermission) {
                    startActivity(
                            new Intent(mContext, WIFIListActivity.class));

                } else {
                    // 如果没有授权，根据需求，是否需要给出解释，选择显示
                    if (PermissionUtils.shouldShowRequestPermissionRationale(this,
                            permission)) {// 这边绘制一个解释的对话框
                        String msg = mContext.getResources().getString(R.string.need_acces_fine_location);
                        showTipDialog(DIALOG_MESSAGE_PERMISSION, msg);

                    } else {
                        // 申请授权
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                MY_PERMISSIONS_REQUEST);
                    }
                }
            } else {
                String text = mContext.getResources().getString(R.string.open_wifi_Permission);
                showTipDialog(DIALOG_MESSAGE_ACTIVATE, text);
            }
        } else {
            // 低于6.0的就不必动态获取了
            startActivity(
                    new Intent(mContext, WIFIListActivity.class));
        }
    }

    /**
     * Opens the Wi-Fi list with the device type in the "add_devices_type" extra, without the
     * location checks that openWifiListActivity makes.
     */
    public void addDevices(int devicesType) {
        Intent intent = new Intent(mContext,
                WIFIListActivity.class);
        intent.putExtra("add_devices_type", devicesType);
        startActivity(intent);
    }

    /**
     * Handles codes from the message fetch and from the adapter this handler is passed to. Each
     * case reads msg.obj as the type its sender is expected to put there, so a wrong object type
     * throws ClassCastException.
     */
    public Handler allDevicesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_MESSAGE:
                    progress.setVisibility(View.GONE);
                    messageListview.setVisibility(View.VISIBLE);
                    // When no messages are available, no new adapter is set and the list keeps
                    // whatever adapter it already had.
                    if (messagesList != null && messagesList.size() > 0) {
                        messageAdapter = new MessageAdapter(mContext,
                                (ArrayList<Messages>) messagesList, mImageFetcher);
                        messageListview.setAdapter(messageAdapter);
                    }
                    // Scrolls the outer ScrollView back near its top, to y = 20 px, after the list
                    // is filled.
                    scrollView.smoothScrollTo(0, 20);
                    break;

                case 20:
                    // 当前连接的是设备热点时先断开
                    WifiCheck localWifiCheck = new WifiCheck();
                    // Leaves a connected device hotspot and re-enables all saved networks, so the
                    // phone can go back to a normal network.
                    if (GlobalApp.getInstance().isEKENDevices(mContext, wifiCheck.getSSID())) {
                        localWifiCheck.disconnectWifi(localWifiCheck.getNetworkId());
                        localWifiCheck.setAllWifiAble();
                    }
                    // This sleep runs on the handler's own thread, so no other message on it is
                    // handled for 1.5 s.
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String filePath = (String) msg.obj;
                    break;

                case 21:
                    // msg.obj is the adapter position as an Integer. The device is deleted, and
                    // then the list is reread from the database so the screen matches what is
                    // stored.
                    int position = (Integer) msg.obj;
                    deleteDevices(position);
                    showNewDevices();
                    scrollView.smoothScrollTo(0, 20);
                    break;

                case 22:
                    // Saves the device sent in msg.obj and then tries to upload unsynced devices
                    // right away.
                    DeviceInfo newDev = (DeviceInfo) msg.obj;
                    DBUtil dbUtil = new DBUtil(mContext);
                    dbUtil.addDevices(newDev);
                    syncHasConnectDevices();
                    mDevicesAdapter.notifyDataSetChanged();
                    break;

                case 101:

                    // Spinner that cannot be cancelled; it is closed by code 102, which dismisses
                    // it only if it has been created.
                    reConProgressDialog = new ProgressDialog(
                            getActivity());
                    reConProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    reConProgressDialog.setMessage(mContext
                            .getString(R.string.now_showing));
                    reConProgressDialog.setCancelable(false);
                    reConProgressDialog.show();
                    break;

                case 102:

                    if (reConProgressDialog != null) {
                        reConProgressDialog.dismiss();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shows the spinner, then posts the request. For example, if the last message held has ID
     * "57", the body is {"msgId":"57","lang":"en"} in English. With no messages held, the body is
     * just {"lang":"cn"} in Chinese, so the server returns the full list.
     */
    public void getDevicesMessage() {
        String language;
        progress.setVisibility(View.VISIBLE);
        messageListview.setVisibility(View.GONE);
        String messageID = null;
        if (messagesList != null && messagesList.size() > 0) {
            Messages messages = messagesList.get(messagesList.size() - 1);
            messageID = messages.getmMessageID();
        }

        // msgId：上次更新的消息 id，没有则不传；lang：显示的语言
        if (GlobalApp.getInstance().isZhLanguage()) {
            language = "cn";
        } else {
            language = "en";
        }

        RequestParams requestParams = new RequestParams(
                "https://app-server.example/" + "appmsg.php");
        JSONObject requestJson = new JSONObject();
        try {
            if (messageID != null) {
                requestJson.put("msgId", messageID);
            }
            requestJson.put("lang", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server reads the whole request as one JSON string in the "data" form field.
        requestParams.addBodyParameter("data", String.valueOf(requestJson));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(final String result) {
                hasMessage = true;
                try {
                    DBUtil db = new DBUtil(mContext);
                    JSONArray jsonArray = new JSONArray(result);
                    // A reply to a request with msgId holds only the newer messages
                    if (messagesList == null || messagesList.isEmpty()) {
                        // A full reply replaces every stored message, so old rows are cleared
                        // first; a reply to a request with msgId adds to what is stored.
                        db.deleteAllMessage();
                    }
                    // Each reply entry becomes a Messages object with its content items, and each
                    // MessageInfo records its parent message ID. Both the items and the message
                    // are written to the database and the message is added to messagesList. A
                    // missing key makes getString throw, and entries parsed before the failing one
                    // stay in memory and in the database.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            Messages message = new Messages();
                            message.setmMessageID(jsonObject.getString("id"));
                            message.setmTime(jsonObject.getString("date"));
                            JSONArray contentArray = jsonObject
                                    .getJSONArray("content");

                            ArrayList<MessageInfo> listInfo = new ArrayList<MessageInfo>();
                            for (int j = 0; j < contentArray.length(); j++) {
                                JSONObject contentObj = contentArray
                                        .getJSONObject(j);
                                MessageInfo messageInfo = new MessageInfo();
                                messageInfo.setmContentUrl(contentObj
                                        .getString("url"));
                                messageInfo.setmImageUrl(contentObj
                                        .getString("pic"));
                                messageInfo.setmMessageTitle(contentObj
                                        .getString("message"));
                                messageInfo.setmDesc(contentObj.getString("desc"));
                                messageInfo.setmParentMessageID(message.getmMessageID());
                                listInfo.add(messageInfo);
                                db.addMessageInfo(messageInfo);
                            }
                            message.setMessageInfoList(listInfo);
                            messagesList.add(message);
                            db.addMessages(message);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hasMessage = false;
                }
                // Posted on both the parse-success and parse-failure paths, so the spinner is
                // always replaced by the list.
                allDevicesHandler.sendEmptyMessage(REQUEST_MESSAGE);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DBUtil db = new DBUtil(mContext);
                // Falls back to the stored messages so the list can still show offline; this
                // replaces the list object, and a later msgId comes from its last entry.
                messagesList = db.getAllMessages();
                hasMessage = false;
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();

                }
                allDevicesHandler.sendEmptyMessage(REQUEST_MESSAGE);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                return;
            }
        });
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        final DeviceInfo devicesInfo = mDevicesInfos.get(position);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mContext.getString(R.string.dialog_connecting_to_cam));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiCheck.openWifi();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String devicesSSID = devicesInfo.getDeviceSSID();
                wifiCheck.connectWifi(devicesSSID, devicesInfo.getDevicePWD(), devicesInfo.getSEC());
                int retry = 5;
                while ((!wifiCheck.isWifiConnected(mContext, devicesSSID)) && retry > 0) {
                    Log.e("AllDevices", "--------  ssid : " + devicesSSID + " retry :" + retry);
                    wifiCheck.connectWifi(devicesSSID, devicesInfo.getDevicePWD(), devicesInfo.getSEC());
                    retry--;
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The connection is checked once more after the retries. On success a second
                // thread starts and prepares the SDK session, which posts the final result.
                if (!wifiCheck.isWifiConnected(mContext, devicesSSID)) {
                    sendConnectMsg(CONNECT_FAIL);
                } else {
                    connectSportDVDevices(devicesInfo.getDeviceSSID());
                }
            }
        }).start();
    }

    /**
     * Uploads only when a user name is set and the database holds devices not yet synced. Each
     * device is sent with its Wi-Fi password, a display name, its SSID as "unique" and its delete
     * flag, together with the session ID.
     */
    private void syncHasConnectDevices() {
        DBUtil dbUtil = new DBUtil(mContext);
        List<DeviceInfo> mDeviceInfosForSYNC = null;
        String userName = GlobalApp.getInstance().mUserName;
        if (!TextUtils.isEmpty(userName)) {
            mDeviceInfosForSYNC = dbUtil.getDeviceInfosNoSYNC(userName);
        }
        DeviceInfo deviceInfo;
        if (mDeviceInfosForSYNC != null && mDeviceInfosForSYNC.size() > 0) {
            JSONArray deviceInfoArray = new JSONArray();
            JSONObject jsonObject = null;
            try {
                for (int i = 0; i < mDeviceInfosForSYNC.size(); i++) {
                    JSONObject deviceInfos = new JSONObject();
                    deviceInfo = mDeviceInfosForSYNC.get(i);
                    deviceInfos.put("wifiPwd", deviceInfo.getDevicePWD());
                    String dName = deviceInfo.getDeviceName();
                    // A device with no name is sent with the name from the product rule matched to
                    // its SSID, or the "unknown type" string when no rule matches.
                    if (dName == null || TextUtils.isEmpty(dName)) {
                        FilterInfo info = GlobalApp.getInstance().getSSID2Rule(deviceInfo.getDeviceSSID());
                        if (info != null) {
                            dName = info.getmName();
                        } else {
                            dName = mContext.getString(R.string.devies_type_unkown);
                        }
                    }
                    deviceInfos.put("dName", dName);
                    deviceInfos.put("unique", deviceInfo.getDeviceSSID());
                    deviceInfos.put("hasDelete", deviceInfo.getHasDelete());
                    deviceInfoArray.put(deviceInfos);
                }
                jsonObject = new JSONObject();
                jsonObject.put("deviceInfos", deviceInfoArray);
                jsonObject.put("sessionId", GlobalApp.getInstance().sessionId);
                RequestParams requestParams = new RequestParams(
                        "https://app-server.example/" + "device_register.php");
                requestParams.addBodyParameter("data", jsonObject.toString());

                x.http().post(requestParams, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // The reply is an array of {unique, resultCode}. A code of -1 is
                            // skipped, and every other entry goes into the list whose SSIDs are
                            // then marked as synced. A code of 10008 also deletes the local record
                            // through deleteDeviceInfo(..., true).
                            JSONArray jsonArray = new JSONArray(result);
                            System.out.println("jsonObject" + jsonArray.toString());
                            List<DeviceInfo> mDeviceInfosForSYNCResult = new ArrayList<DeviceInfo>();
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String unique = jsonObject.getString("unique");
                                    int resultCode = jsonObject.getInt("resultCode");
                                    if (resultCode == -1) {
                                        //更新到服务器的时候无效

                                    } else {
                                        DeviceInfo deviceInfo = new DeviceInfo();
                                        deviceInfo.setDeviceSSID(unique);
                                        deviceInfo.setHasSYNC(DeviceInfo.HASSYNCTRUE);
                                        mDeviceInfosForSYNCResult.add(deviceInfo);
                                        if (resultCode == 10008) {
                                            //设备号已存在
                                            dbUtil.deleteDeviceInfo(deviceInfo, true);
                                        } else {
                                            //设备号添加成功
                                            mDeviceInfosForSYNCResult.add(deviceInfo);
                                        }
                                    }
                                }
                                //将更新成功的设备数据持久化
                                if (mDeviceInfosForSYNCResult != null && mDeviceInfosForSYNCResult.size() > 0) {
                                    dbUtil.updateDeviceInfosHasSYNC(mDeviceInfosForSYNCResult);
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
                        return;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static final String AD_TYPE_DV = "ad_type_dv";
    private static final String AD_TYPE_AUTO = "ad_type_auto";

    /**
     * Asks the server for banners, with c=ad and m=get_banner, and stores the result through
     * DBUtil. On a success code it posts REFRESH_AD_HREAD_SHOW; on any other code it saves an
     * empty list and posts REFRESH_AD_HREAD_HIDE.
     */
    private void getAdvertisement() {
        RequestParams requestParams = new RequestParams("https://app-server.example/");

        try {
            JSONObject json = new JSONObject();
            json.put("c", "ad");
            json.put("m", "get_banner");
            json.put("", "1");
            requestParams.addBodyParameter("data", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(final String result) {
                JSONObject rootObj = null;
                try {
                    rootObj = new JSONObject(result);
                    List<BannerInfo> data=new ArrayList<>();
                    DBUtil db=new DBUtil(mContext);
                    if (rootObj != null) {

                        // The result code is compared as text, so "200" is the only value that
                        // counts as success.
                        if (rootObj.getString("resultCode").equals("200")) {
                            JSONArray jsonArray = rootObj.getJSONArray("content");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                BannerInfo bannerInfo=new BannerInfo();
                                JSONObject jsonObj = jsonArray.getJSONObject(i);

                                // "type_0" and "type_1" are optional per item. Each one present
                                // becomes a BannerBean whose index is the item's position. For
                                // example, item 0 holding only "type_1" stores one bean with
                                // parent type AD_TYPE_AUTO and index "0", and leaves the DV type
                                // unset.
                                JSONObject dvObject=jsonObj.optJSONObject("type_0");
                                if(dvObject != null){
                                    BannerBean bannerBean=new BannerBean();
                                    bannerInfo.setmTypeDV(AD_TYPE_DV);
                                    bannerBean.setmParentType(AD_TYPE_DV);
                                    bannerBean.setmPicUrl(dvObject.getString("pic"));
                                    bannerBean.setmContentUrl(dvObject.getString("url"));
                                    bannerBean.setmIndex(i+"");
                                    db.addBannerBean(bannerBean);
                                }

                                JSONObject autoObject=jsonObj.optJSONObject("type_1");
                                if(autoObject != null){
                                    BannerBean bannerBean=new BannerBean();
                                    bannerInfo.setmTypeAuto(AD_TYPE_AUTO);
                                    bannerBean.setmParentType(AD_TYPE_AUTO);
                                    bannerBean.setmPicUrl(autoObject.getString("pic"));
                                    bannerBean.setmContentUrl(autoObject.getString("url"));
                                    bannerBean.setmIndex(i+"");
                                    db.addBannerBean(bannerBean);
                                }

                                bannerInfo.setmTypeIPC("");
                                bannerInfo.setmTypeOther("");

                                // Reads the height from the key spelled "higth", which is how the
                                // reply names it. A missing key throws before saveBanner, so no
                                // BannerInfo is saved, although beans already added stay.
                                bannerInfo.setmHeight(jsonObj.getString("higth"));
                                bannerInfo.setmWidth(jsonObj.getString("width"));

                                bannerInfo.setmIndex(i+"");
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
                if (ex instanceof HttpException) { //网络错误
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
                return;
            }
        });
    }

    /**
     * Returning true marks the long press as handled, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * Inflates the rename/delete menu layout into a dialog and shows it; the dialog can be
     * cancelled.
     */
    public void showMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.choise_operate);
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_menu_layout, null);
        TextView renameView = (TextView) view.findViewById(R.id.devices_rename);
        TextView deleteView = (TextView) view.findViewById(R.id.devices_delete);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the server for product rules, with c=device, m=get_rule_info and v=1. On "200" it saves
     * the type, rule, hide flag, name and edit flag for each entry. A missing key in any entry
     * throws before saveProductFilter, so nothing from that reply is saved.
     */
    public void getProductFilter() {
        JSONObject object = new JSONObject();
        try {
            object.put("c", "device");
            object.put("m", "get_rule_info");
            object.put("v", "1");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestParams requestParams = new RequestParams(
                "https://app-server.example/");
        requestParams.addBodyParameter("data", object.toString().trim());
        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                JSONObject rootObj = null;
                try {
                    rootObj = new JSONObject(result);
                    if (rootObj != null) {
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
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { //网络错误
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
     * The second argument to deleteDeviceInfo is true only when getHasSYNC() equals
     * DeviceInfo.HASDELETEFALSE. The item is removed from the shared list only if the database
     * reports success.
     */
    public void deleteDevices(int position) {
        DeviceInfo devicesInfo = mDevicesInfos.get(position);
        DBUtil dbUtil = new DBUtil(mContext);
        boolean isDelete = false;
        if(devicesInfo.getHasSYNC() == DeviceInfo.HASDELETEFALSE) {
            isDelete = true;
        }
        if (dbUtil.deleteDeviceInfo(devicesInfo, isDelete)) {
            mDevicesInfos.remove(devicesInfo);
            mDevicesAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Opens the system location settings so the user can turn the location service on.
     */
    public void openSystemLocation() {
        Intent viewIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(viewIntent);
    }

    /**
     * Only the first grant result, fine location, decides the outcome. A denial shows a dialog
     * that leads to the app's own settings page, because the system may no longer show its request
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(
                        new Intent(mContext, WIFIListActivity.class));
            } else {
                String text = mContext.getResources().getString(R.string.get_permission_by_settings);
                showTipDialog(DIALOG_MESSAGE_DETAILS, text);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The flag chooses what "yes" does: open the location settings, request both location
     * permissions again with the same request code, or open the app details page. "No" has a null
     * listener, so it only closes the dialog.
     */
    public void showTipDialog(final int flag, String text) {
        new AlertDialog.Builder(mContext)
                .setMessage(text)
                .setPositiveButton(R.string.setting_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (flag) {
                                    case DIALOG_MESSAGE_ACTIVATE:
                                        openSystemLocation();
                                        break;
                                    case DIALOG_MESSAGE_PERMISSION:
                                        // 申请授权
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                                MY_PERMISSIONS_REQUEST);
                                        break;
                                    case DIALOG_MESSAGE_DETAILS:
                                        GlobalApp.openAppSelfDetails(mContext);
                                        break;
                                }
                            }
                        }).setNegativeButton(R.string.setting_no, null).create()
                .show();
    }
}
