/*
 * Builds the profile screen: it shows the user's avatar and name, online and total counts, a
 * message tip and a new-version red dot, and menu rows that open other activities. It also drives
 * an in-app APK update. initUI reads the update info from GlobalApp and resolves a safe save path.
 * A tap on the update row checks the version and starts a worker thread that runs downloadAPK.
 * That method checks the storage permission and then calls reallDownload, which saves the file
 * through xUtils and hands it to the package installer. Toasts and dialogs needed from the worker
 * thread go through handler, and the permission callback re-enters the download using the shared
 * info and target fields.
 */
package com.QUASANIA.icam.app.frag;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Activity.FeedbackActivity;
import com.QUASANIA.icam.app.Activity.MoreAboutActivity;
import com.QUASANIA.icam.app.Activity.PersonalInfomationActivity;
import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.UpdateInfo;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.permission.android.permissions.dispatcher.PermissionUtils;
import com.QUASANIA.icam.app.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

@TargetApi(Build.VERSION_CODES.M)
public class MySelfFragment extends Fragment implements View.OnClickListener
	 {
	private RelativeLayout personal_information;
	private RelativeLayout eken_about;
	private RelativeLayout eken_back;
	private RelativeLayout eken_mall;
	private RelativeLayout eken_msg;
	private RelativeLayout eken_update;
	private Context mContext;
	private UserInfo userInfo;
	private ImageView img;

	private DBUtil dbUtil;
	private TextView login;
	private TextView online;
	private TextView total;
	private RelativeLayout redPoint;
	private ImageView tip;
	private RelativeLayout registerlayout;
	private static final int MESSAGE_CODE_DOWNLOADING = 11;
	private static final int MESSAGE_CODE_SHOW_DIALOG = 12;
	/**
	 * Stores the context and opens the database helper right away; with the no-arg constructor
	 * both stay null until initUI fills them from the host activity.
	 */
	public MySelfFragment(Context context) {
		mContext = context;
		dbUtil = new DBUtil(mContext);
	}

	public MySelfFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("ssssssssssssssssss", "oncreateview");
		View view = inflater.inflate(R.layout.new_myself_activity, container,false);
		// Turns the 90 dp thumbnail edge into pixels; for example, density 3.0 gives 270.
		// genBitmap divides by this value.
		mWH = (int) (mWH * getResources().getDisplayMetrics().density);
		initUI(view);
		return view;
	}

	@Override
	public void onStart() {
		Log.i("sssssssssssss", "msg");
		super.onStart();
	}
	/**
	 * Update info read once in initUI and shared by onClick and onRequestPermissionsResult; it
	 * stays null when GlobalApp has no pending update.
	 */
	UpdateInfo info;
	private void initUI(View view) {
		// Only the no-arg constructor path reaches here with a null context.
		if (mContext == null) {
			mContext = getActivity();
			dbUtil = new DBUtil(mContext);
		}
		info = GlobalApp.getInstance().getUpdateInfo();
		if(info!=null){
			// target stays null when there is no update info or the file name resolves outside the
			// update folder; onClick then shows the failure toast instead of downloading.
			target = resolveDownloadTarget(info.getmFileName());
		}
		redPoint = (RelativeLayout) view.findViewById(R.id.updata_version_layout);
		
		online = (TextView) view.findViewById(R.id.online_count);
		total = (TextView) view.findViewById(R.id.total_count);
		login = (TextView) view.findViewById(R.id.myself_vip_login);
		img = (ImageView) view.findViewById(R.id.myself_login);
		tip = (ImageView) view.findViewById(R.id.tip);
		freshenName();
		img.setOnClickListener(this);
		personal_information = (RelativeLayout) view
				.findViewById(R.id.personal_information);
		personal_information.setOnClickListener(this);
		eken_about = (RelativeLayout) view.findViewById(R.id.eken_about);
		eken_about.setOnClickListener(this);
		eken_back = (RelativeLayout) view.findViewById(R.id.eken_edit);
		eken_back.setOnClickListener(this);
		eken_mall = (RelativeLayout) view.findViewById(R.id.eken_mall);
		eken_mall.setOnClickListener(this);
		eken_msg = (RelativeLayout) view.findViewById(R.id.eken_msg_center);
		eken_msg.setOnClickListener(this);
		eken_update = (RelativeLayout) view.findViewById(R.id.eken_update);
		eken_update.setOnClickListener(this);
		// The tip icon follows the "isShowTip" preference, default false; tapping the message
		// center row clears it.
		boolean isShowTip = PreferencesUtils.getValue(mContext, "isShowTip", false);
		if (isShowTip) {
			tip.setVisibility(View.VISIBLE);
		}else {
			tip.setVisibility(View.GONE);
		}
		
		// The red dot follows "isupdateversion", default false; any tap on the update row clears
		// it, whatever the version check decides.
		boolean isHasNewVersion = PreferencesUtils.getValue(mContext, "isupdateversion", false);
			if(isHasNewVersion){
				redPoint.setVisibility(View.VISIBLE);
			}else{
				redPoint.setVisibility(View.GONE);
			}
		
		
		online.setText(GlobalApp.getInstance().mOnLineCount);
		// The slash is added only when a total exists, so online "3" with total "10" reads "3/10",
		// while an empty total shows only the online count.
		String splice = "";
		if(! TextUtils.isEmpty(GlobalApp.getInstance().mTotal)){
			splice = "/";
		}
		total.setText(splice + GlobalApp.getInstance().mTotal);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_information:
			Intent intent = new Intent();
			intent.setClass(mContext,
					PersonalInfomationActivity.class);
			startActivity(intent);
			break;

		case R.id.eken_edit://意见反馈
			startActivity(new Intent(mContext, FeedbackActivity.class));
			break;

		case R.id.eken_msg_center:
			tip.setVisibility(View.GONE);
			PreferencesUtils.saveValue(mContext, "isShowTip", false);
			break;

		case R.id.eken_update://新版本更新
			if(info!=null){
				// The remote version string must parse as an integer, or parseInt throws; for
				// example, remote "25" against installed 24 starts a download, and 24 or lower
				// shows "already latest".
				if(Integer.parseInt(info.getmVersion()) > GlobalApp.getInstance().getVersionCode(mContext)){
					if(target == null){
						Toast.makeText(mContext, R.string.file_download_fail, Toast.LENGTH_SHORT).show();
					}else if(!isDowndloading){
						// The download and permission check run off the UI thread; any UI they
						// need is posted through handler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								downloadAPK(info.getmURl(), target);
							}
						}).start();
						
					}
				}else {
					Toast.makeText(mContext, R.string.already_last, Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(mContext, R.string.already_last, Toast.LENGTH_SHORT).show();
			}
			// Runs for every branch above, so the red dot disappears even when no download starts.
			PreferencesUtils.saveValue(mContext, "isupdateversion", false);
			redPoint.setVisibility(View.GONE);
			break;
		case R.id.eken_about://关于我们

			startActivity(new Intent(mContext, MoreAboutActivity.class));
			break;
		default:
			break;
		}
	}

	public void freshenName() {

		// Reloads the logged-in user from the database each time, so the label reflects the
		// current login.
		userInfo = dbUtil.getLoginUserInfo();
		String headPhotoUrl = GlobalApp.getInstance().headPhotoNet;
		dbUtil.getHeadPhotoURL();
		// A non-empty avatar URL is loaded with a circular crop, and the default photo is used
		// while loading and on failure; a null or empty URL shows the default photo directly.
		if(headPhotoUrl!=null&&headPhotoUrl.length()>0){
			ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.myself_vip_photo)
            .setFailureDrawableId(R.drawable.myself_vip_photo)
            .setCircular(true)
            .build();
            x.image().bind(img, headPhotoUrl, imageOptions);
		} else
			img.setImageResource(R.drawable.myself_vip_photo);
		if (userInfo != null) {
			String name = userInfo.getUsername();

			// A user of type "0" is shown with the generic system-user label; with no user or an
			// empty name, the label keeps its previous text.
			if (name != null && name.length() != 0) {
				if(userInfo.getType().equals("0")){
					login.setText(mContext.getString(R.string.system_user));
				}else {
					
					login.setText(userInfo.getUsername());
					
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Refreshes the avatar and name whenever the fragment returns to the foreground.
		freshenName();;
		super.onResume();
	}

	
	
	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with the
	 * larger of the width and height ratios to mWH as sample size. For example, 4000x3000 with mWH
	 * 270 gives 14 and 11, so the sample size is 14.
	 */
	private Bitmap genBitmap(String imgPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		int wSample = w / mWH;
		int hSample = h / mWH;
		if (wSample >= hSample) {
			opts.inSampleSize = wSample;
		} else {
			opts.inSampleSize = hSample;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imgPath, opts);
	}
	
	/**
	 * 获取照片的旋转角度
	 */
	private int getExifOrientation(String filepath) {
		// Returns 0 when the file cannot be read, when the tag is missing (-1), or for any value
		// other than the three plain rotations, such as mirrored orientations.
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				// We only recognize a subset of orientation tag values.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}

			}
		}
		return degree;
	}

	/*属性**************************************************************************************************/
	private boolean isDowndloading = false;
	/**
	 * Relative to the external storage root; resolveDownloadTarget appends the server's file name
	 * to it.
	 */
	private static final String APK_DOWNLOAD_PATH = "/DCIM/WIT/EziCam/Update/";
	private int mWH = 90;
	File file;
	String target;

	/**
	 * Rejects file names that canonicalize outside the update folder. For example, "../a.apk"
	 * resolves to ".../EziCam/a.apk", which does not start with ".../Update/", so the method
	 * returns null. The trailing separator keeps a sibling folder such as "UpdateX" from passing
	 * the prefix test, and an IOException also yields null.
	 */
	private static String resolveDownloadTarget(String fileName) {
		String basePath = Environment.getExternalStorageDirectory() + APK_DOWNLOAD_PATH;
		String path = basePath + fileName;
		try {
			String canonicalBase = new File(basePath).getCanonicalPath() + File.separator;
			if (!new File(path).getCanonicalPath().startsWith(canonicalBase)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	public void downloadAPK(String URL, String target) {

		// From API 23 on, storage access needs a runtime grant. When it is missing, either the
		// rationale dialog is shown or the permission is requested directly, and the grant result
		// returns through onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.hasSelfPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean hasPermission = (  mContext.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED );
            if (hasPermission){    // 验证是否许可权限
                reallDownload(URL, target);
            }else{
            	if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),  
            			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {  
            		// This runs on the worker thread started in onClick, so the dialog is built on
            		// the handler's thread instead.
            		handler.sendEmptyMessage(MESSAGE_CODE_SHOW_DIALOG);
            	} else {  
            		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);  
            	}  
            }
        }
		else{
			reallDownload(URL, target);
		}
	}

	public void reallDownload(String URL, String target) {
		
		// The flag is set before the request starts, so a second tap during the request is
		// ignored.
		isDowndloading  = true;
		handler.sendEmptyMessage(MESSAGE_CODE_DOWNLOADING);
		RequestParams requestParams = new RequestParams(URL);
		// The file returned to onSuccess is the one saved at this target path.
		requestParams.setSaveFilePath(target);//设置保存地址
		x.http().get(requestParams, new Callback.CommonCallback<File>() {

			@Override
			public void onSuccess(File result) {

				isDowndloading  = false;
				File file = result;
				// A null result or a directory counts as a failed download.
				if (file != null && !file.isDirectory()) {
					installAPK(file);
				} else {
					Toast.makeText(mContext, R.string.file_download_fail,Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

				isDowndloading  = false;
				Toast.makeText(mContext, R.string.file_download_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}

		});
	}

	public void installAPK(File file) {// 安装apk

		// A file Uri with the APK MIME type lets the system package installer open the downloaded
		// file.
		Uri fileUri = Uri.fromFile(file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	 /**
	  * One request code serves both permission request paths: the direct request in downloadAPK
	  * and the rationale dialog's request.
	  */
	 public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 10;
	 @Override
	 public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	     switch (requestCode){
	         case MY_PERMISSIONS_REQUEST_WRITE_STORAGE://权限申请ID
	             // An empty result array, as when the request is interrupted, counts as a denial.
	             // A grant restarts the download with the info and target fields set in initUI.
	             if (grantResults.length > 0
	                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	 reallDownload(info.getmURl(), target);
	                 
	             } else {
	            	 String msgTip = mContext.getResources().getString(R.string.get_permission_by_settings);
	                 // permission was denied, show alert to explain permission
	                 showTipDialog(msgTip);
	             }
	             break;
	         default:
	             super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	     }
	 }
	 /**
	  * The positive button opens this app's system settings page through GlobalApp, so a
	  * permanently denied permission can be granted there; the negative button just closes the
	  * dialog.
	  */
	 public void showTipDialog(String msg){
	    	
	    	new AlertDialog.Builder(mContext).setMessage(msg)
			.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//获取跳转设置
					GlobalApp.openAppSelfDetails(mContext);
				}
			}).setNegativeButton(R.string.setting_no,null).create().show();
	    }
	 /**
	  * Bound to the looper of the thread that creates the fragment. What 11 shows a downloading
	  * toast; what 12 shows the storage rationale dialog, whose positive button requests the
	  * permission again under the same request code.
	  */
	 private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_CODE_DOWNLOADING:

					Toast.makeText(mContext, R.string.apk_downloading, Toast.LENGTH_SHORT).show();
					break;
					case MESSAGE_CODE_SHOW_DIALOG:
						new AlertDialog.Builder(mContext).setMessage(R.string.need_external_storage)
						.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//request storage permission
					            ActivityCompat.requestPermissions(MySelfFragment.this.getActivity(),  
					                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);  
								
							}
						}).setNegativeButton(R.string.setting_no,null).create().show();
						break;
				}
				super.handleMessage(msg);
			}

		};
}
