/*
 * Shows the launch advertisement, refreshes the cached ad data from the server, then opens
 * MainFragActivity. onCreate stores screen metrics and device identity in GlobalApp, posts a
 * device report, and calls mainLogic. mainLogic reads the cached LaunchInfo on a worker thread and
 * passes it to the handler. The handler picks a cached AdBean by the stored recognition type,
 * shows its picture for adTime seconds, and calls getJSON to store newer ad data for later
 * launches. The start of the main screen comes from the delayed ad thread, the network callbacks
 * or a 10-second timer, unless a tap on the ad opens the browser and clears hasAd.
 */
package com.QUASANIA.icam.app.Activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.QUASANIA.icam.app.Data.AdBean;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.LaunchInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.ExitApp;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.common.SystemPropertyUtils;
import com.QUASANIA.icam.app.utils.DateUitls;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 此类的主要职能:
 *  1，用来显示APP的启动广告
 *  2，根据打开类型，判断打开是运动DV还是全景相机
 *  3, 显示完之后进入主界面
 */
@TargetApi(Build.VERSION_CODES.M)
public class ADActivity extends Activity implements View.OnClickListener{
    private final static String TAG = ADActivity.class.getName();
    private ImageView content_imageview;
    private LinearLayout ad_layout;

    /**
     * Measured in seconds and parsed from the cached show_time; the ad thread sleeps adTime * 1000
     * ms, so "3" keeps the ad on screen for 3000 ms.
     */
    private int adTime; //启动的持续时间
    /**
     * Read from the recognitionType preference: 0 picks the DV ad, 1 picks the AUTO ad, and -1 or
     * any other value picks one of the two at random.
     */
    private int CURRENT_TYPE = -1; //当前启动类型
    /**
     * Cleared when the user taps the ad, so the delayed ad thread no longer sends
     * MESSAGE_START_APP after the browser has been opened.
     */
    private boolean hasAd = true;

    /**
     * These keys tag each stored AdBean and the LaunchInfo types; only DV and AUTO beans are
     * written and read here, while the IPC and OTHER fields are stored as empty strings.
     */
    private static final String AD_TYPE_DV = "ad_type_dv"; //DV的标识
    private static final String AD_TYPE_AUTO = "ad_type_auto"; //全景CAR标识
    private static final String AD_TYPE_IPC = "ad_type_ipc";  //全景IPC标识
    private static final String AD_TYPE_OTHER = "ad_type_other"; //其他标识

    /**
     * These are the handler's what codes; worker threads and network callbacks post them so that
     * AppStart and view updates run on the handler's thread.
     */
    private static final int MESSAGE_START_APP = 1; //APP启动
    private static final int MESSAGE_LAUNCHINFO = 2; //拿到启动管理实体
    private static final int MESSAGE_BEAN = 3; //拿到广告实体

    /**
     * Holds the pending ad request from getJSON so the 10-second timer can cancel it before
     * forcing AppStart.
     */
    Callback.Cancelable cancelable;
    private TimerTask task;
    /**
     * Started by getJSON; onSuccess and AppStart cancel it so it does not fire after the reply has
     * arrived or the app has started.
     */
    private Timer timer;
    private String jsonString;
    /**
     * True when no cached LaunchInfo or AdBean exists; the default image then stays on screen, and
     * the ad request callbacks start the app after a 2-second pause.
     */
    private boolean isFirst = false;
    private String appid = "";
    private String devicesName = "";
    /**
     * Runs once per launch. It fills the shared screen metrics and device identity in GlobalApp
     * before anything reads them, posts the device report, then starts the launch-ad flow.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_ad_layout);
        GlobalApp.getInstance().setAppContext(getApplicationContext());
        GlobalApp.getInstance().setCurrentApp(this);
        ExitApp.getInstance().addActivity(this);

        // Screen size is recorded here, before getJSON runs, because getJSON sends it as
        // width_height.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        GlobalApp.SCREEN_HEIGHT = dm.heightPixels;
        GlobalApp.SCREEN_WIDTH = dm.widthPixels;
        GlobalApp.SCREEN_DENSITY = dm.density;
        GlobalApp.SCREEN_DPI = dm.densityDpi;
        GlobalApp.getInstance().setIsZhLocalLanguage(isZh());
        initWidget();
        // Returns -1 when the preference was never written, which sends the ad choice to the
        // random branch.
        CURRENT_TYPE = PreferencesUtils.getValue(ADActivity.this, "recognitionType", -1);

        // Both identity values go into GlobalApp and into the device report, so they are set
        // before submitLoginInfo is called.
        if (Build.VERSION.SDK_INT >= 23) {
            appid = SystemPropertyUtils.getDevicesUUIDForVersion6(ADActivity.this);
        } else {
            appid = SystemPropertyUtils.getDevicesUuid(ADActivity.this);
        }
        devicesName = SystemPropertyUtils.getDevicesName(ADActivity.this);
        GlobalApp.getInstance().mDevicesUnquenedID = appid;
        GlobalApp.getInstance().mDevicesName = devicesName;
        // Its reply is only logged and does not affect the launch flow that mainLogic starts next.
        submitLoginInfo();

        mainLogic();
    }

    /**
     * Waits one 3000 ms interval with no tick work, then opens MainFragActivity and finishes.
     */
    private void initStart(){
        new CountDownTimer(3000, 3000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                Intent in = new Intent(ADActivity.this, MainFragActivity.class);
                startActivity(in);
                finish();
            }
        }.start();
    }



    /**
     * 从数据库中读取启动管理实体，交给handler处理
     */
    public void mainLogic(){
        // The database read runs off the UI thread; the result, even a null LaunchInfo, comes back
        // through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBUtil db = new DBUtil(ADActivity.this);
                LaunchInfo launchInfo = db.getLaunchInfo();
                Message message = new Message();
                message.what = MESSAGE_LAUNCHINFO;
                message.obj = launchInfo;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Built with the default constructor while the activity is created on the main thread, so
     * handleMessage runs there and may touch views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MESSAGE_START_APP:
                    AppStart();
                    break;
                case MESSAGE_LAUNCHINFO:
                    final LaunchInfo launchInfo = (LaunchInfo) msg.obj;
                    //启动管理实体不存在的时候，走默认的流程
                    if(launchInfo == null){
                        // With no cached launch data, the server is asked with version "0", so any
                        // positive server version counts as newer and gets stored.
                        isFirst = true;
                        getJSON("https://api.camera-service.example/", "0");
                    } else {
                        isFirst = false;
                        // show_time is kept as text in LaunchInfo; Integer.parseInt turns "5" into
                        // 5 seconds for the delayed start below.
                        adTime = Integer.parseInt(launchInfo.getmShowTimes());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DBUtil db = new DBUtil(ADActivity.this);
                                AdBean bean = null;
                                // Example: CURRENT_TYPE 0 loads the bean stored under ad_type_dv,
                                // while -1 picks AUTO or DV with nextBoolean.
                                switch (CURRENT_TYPE){
                                    case 0:
                                        bean = db.getADBean(AD_TYPE_DV);
                                        break;
                                    case 1:
                                        bean = db.getADBean(AD_TYPE_AUTO);
                                        break;
                                    default:
                                        Random random = new Random();
                                        if(random.nextBoolean()){
                                            bean = db.getADBean(AD_TYPE_AUTO);
                                        }else{
                                            bean = db.getADBean(AD_TYPE_DV);
                                        }

                                        break;
                                }
                                Message msg = new Message();
                                msg.what = MESSAGE_BEAN;
                                msg.obj = bean;
                                handler.sendMessage(msg);
                            }
                        }).start();

                        // The cached version is sent so onSuccess can compare it with the
                        // server's; this request runs alongside the bean lookup above.
                        String version = launchInfo.getmVersion();
                        getJSON("https://api.camera-service.example/", version);
                    }
                    break;
                case MESSAGE_BEAN:
                    AdBean bean = (AdBean) msg.obj;
                    //广告实体不存在的时候，走默认的流程
                    if(bean == null){
                        // With no stored picture for the chosen type, the default background stays
                        // and no delayed start is scheduled here; starting the app is left to
                        // getJSON's callbacks or its timer.
                        isFirst = true;
                    }else{
                        isFirst = false;
                        // The default launch drawable is used both while loading and on failure,
                        // so a bad picture URL still leaves a full screen.
                        ImageOptions imageOptions = new ImageOptions.Builder()
                                .setLoadingDrawableId(R.drawable.default_launch)
                                .setFailureDrawableId(R.drawable.default_launch)
                                .build();

                        x.image().bind(content_imageview, bean.getmPicUrl(), imageOptions);
                        // The tag carries the click target; onClick opens it only when it is not
                        // empty.
                        content_imageview.setTag(bean.getmContentUrl());
                        // Sleeps adTime seconds on a worker thread, then asks the handler to start
                        // the app unless a tap has already sent the user to the browser.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(adTime * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if(hasAd){
                                    handler.sendEmptyMessage(MESSAGE_START_APP);
                                }

                            }
                        }).start();
                    }
                    break;
            }

        }
    };
    /**
     * 初始化所有的控件属性
     */
    public void initWidget(){
        // The default launch drawable is set as the background so something shows before any ad
        // picture loads; the click listener feeds onClick.
        ad_layout = (LinearLayout)findViewById(R.id.ad_layout);
        content_imageview = (ImageView) findViewById(R.id.content_imageview);
        content_imageview.setBackgroundResource(R.drawable.default_launch);
        content_imageview.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.content_imageview:
                // Set from the shown AdBean's content URL; it is null when no bean was shown, and
                // taps then do nothing.
                String contentUrl = (String) content_imageview.getTag();
                if(!TextUtils.isEmpty(contentUrl)){
                    GlobalApp.getInstance().openSystemBrower(ADActivity.this, contentUrl, "");
                    // Clearing hasAd stops the pending ad thread from opening the main screen
                    // behind the browser.
                    hasAd = false;
                    finish();
                }
                break;
        }
    }

    public void AppStart(){
        // Stops the 10-second fallback so it does not post another start after this one.
        if(timer!=null){
            timer.cancel();
        }
        Intent in = new Intent(this, MainFragActivity.class);
        startActivity(in);
        finish();
    }

    private void getJSON(String uri, final String version){
        // Fallback: if no answer comes within 10000 ms, the request is cancelled and the app
        // starts, so a slow network does not hold the launch screen.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(cancelable != null){
                    cancelable.cancel();
                }
                handler.sendEmptyMessage(MESSAGE_START_APP);
            }
        },10000);
        RequestParams requestParams = new RequestParams(uri);
        JSONObject object = new JSONObject();
        try {
            object.put("c", "ad");
            object.put("m","get_start_page");
            object.put("v","1");
            // Screen size is sent as width_height; for example, 1080 by 1920 pixels gives
            // "1080_1920".
            object.put("size",GlobalApp.SCREEN_WIDTH+"_"+GlobalApp.SCREEN_HEIGHT);
            object.put("version",version);
            object.put("channelId", 10007);
            // The whole JSON object is sent as one form field named data.
            requestParams.addBodyParameter("data",object.toString());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        cancelable = x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                if(timer!=null){
                    timer.cancel();
                }
                Log.e("shao","---------onSuccess---------");

                final DBUtil db = new DBUtil(ADActivity.this);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("200")) {
                        JSONObject contentObj = jsonObject.getJSONObject("content");
                        if(contentObj!=null){
                            // Example: a cached version "3" against a server version "5" gives 3 <
                            // 5, so the old rows are deleted and replaced; a cached "5" against a
                            // server "5" returns at once and keeps the cache.
                            int sVersion = Integer.parseInt(contentObj.getString("version"));
                            LaunchInfo currentInfo = db.getLaunchInfo();
                            if(currentInfo != null){
                                int currentVersion = Integer.parseInt(currentInfo.getmVersion());
                               if(currentVersion >= sVersion){
                                   return;
                               }
                               //有数据就删除
                               db.deleteLaunchAd();
                            }
                            // The new LaunchInfo takes effect on the next launch, because this
                            // launch already chose its ad from the old cache.
                            LaunchInfo launchinfo = new LaunchInfo();

                            // org.json's getJSONObject throws JSONException when type_0 or type_1
                            // is missing, so that case goes to the catch below with no LaunchInfo
                            // written.
                            JSONObject typeDV = contentObj.getJSONObject("type_0");
                            if(typeDV!=null){
                                launchinfo.setmType_DV(AD_TYPE_DV);
                                final AdBean bean = new AdBean();
                                bean.setmParentType(AD_TYPE_DV);
                                bean.setmPicUrl(typeDV.getString("pic"));
                                bean.setmContentUrl(typeDV.getString("url"));
                                db.addADBean(bean);
                            }
                            JSONObject typeAuto = contentObj.getJSONObject("type_1");
                            if(typeAuto!=null){
                                launchinfo.setmType_AUTO(AD_TYPE_AUTO);
                                final AdBean autoBean = new AdBean();
                                autoBean.setmParentType(AD_TYPE_AUTO);
                                autoBean.setmPicUrl(typeAuto.getString("pic"));
                                autoBean.setmContentUrl(typeAuto.getString("url"));
                                db.addADBean(autoBean);
                            }
                            launchinfo.setmType_IPC("");
                            launchinfo.setmType_Other("");
                            launchinfo.setmInterval(contentObj.getString("interval"));
                            launchinfo.setmVersion(contentObj.getString("version"));
                            launchinfo.setmShowTimes(contentObj.getString("show_time"));
                            // Records when this ad data was stored, as formatted by DateUitls.
                            launchinfo.setmAdLaunchTimes(getSystemCurrentTimes());

                            db.addLaunchInfo(launchinfo);
                        }
                    } else {
                        // Any resultCode other than 200 starts the app at once, whatever isFirst
                        // holds.
                        handler.sendEmptyMessage(MESSAGE_START_APP);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the first-run path starts the app from here; when a cached ad is showing,
                // its own delayed thread does that.
                if(isFirst){
                    /**
                     * 显示两秒钟默认，启动应用
                     */
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.e("shao","---------onSuccess---app------");
                    handler.sendEmptyMessage(MESSAGE_START_APP);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("shao","---------onError---------");
                if(ex instanceof HttpException){ // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
                // On failure the cache is left as it is; after 2 seconds the app starts here only
                // on the first-run path, and otherwise the cached ad's delayed thread handles the
                // start.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        /**
                         * 显示两秒钟默认，启动应用
                         */
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(isFirst){
                            handler.sendEmptyMessage(MESSAGE_START_APP);
                        }
                    }
                }).start();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.e("shao", "---------onCancelled---------");
            }

            @Override
            public void onFinished() {
                Log.e("shao", "---------onFinished---------");
            }
        });
    }
    /**
     * Matches any language code ending in zh; Locale.getLanguage gives "zh" for Chinese locales,
     * so those return true.
     */
    private boolean isZh(){
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if(language.endsWith("zh"))
            return true;
        return false;
    }
    /**
     * Sent as lang in the device report.
     */
    private String getSystemLanguage(){
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language;
    }
    private String getSystemCurrentTimes(){
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String times = DateUitls.getFormatDateTime(curDate);
        return times;
    }

    /**
     * 提交用户的资料
     */
    public void submitLoginInfo() {
        // Posts the device report with identity, app and OS version, device name and language; the
        // reply is only logged, so this request does not affect the launch.
        RequestParams requestParams = new RequestParams("https://api.camera-service.example/");
        JSONObject object = new JSONObject();
        try {
            object.put("c","device");
            object.put("m","feedback");
            object.put("v","1");
            object.put("appid",appid);
            object.put("appver",GlobalApp.getVersion(ADActivity.this));
            object.put("os",GlobalApp.getAndroidVersionCode());
            object.put("phone",devicesName);
            object.put("lang",getSystemLanguage());
            object.put("channelId", 10007);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        requestParams.addBodyParameter("data",object.toString().trim());

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int resultCode = jsonObject.getInt("resultCode");
                    if (resultCode == 200) {
                        Log.e(TAG, "-----feedback-----success");
                    } else {
                        Log.e(TAG, "-----feedback-----fail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if(throwable instanceof HttpException){ // 网络错误
                    HttpException httpEx = (HttpException) throwable;
                    String responseMsg = httpEx.getMessage();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Consuming back keeps the user on this screen until the ad flow opens the main screen; other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽Android返回键
        return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }

}
