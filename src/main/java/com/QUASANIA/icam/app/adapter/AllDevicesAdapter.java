/*
 * Feeds a list of DeviceInfo items into swipeable SlideView rows that show the device name, SSID
 * and a logo chosen by the device type GlobalApp reports for the SSID. Row actions are not carried
 * out here; they go as Messages to the Handler given at construction: what 21 with the row
 * position when deleteHolder is tapped, 22 with the renamed DeviceInfo, and 20 with a tapped image
 * path. One open slide and one photo-strip flag are kept for the whole adapter, so opening a slide
 * closes the previous one and hides the strip. Renaming is offered only when the SSID's FilterInfo
 * rule allows editing.
 */
package com.QUASANIA.icam.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.QUASANIA.icam.app.Data.DeviceInfo;
import com.QUASANIA.icam.app.Data.FilterInfo;
import com.QUASANIA.icam.app.ExtendComponent.SlideView;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllDevicesAdapter extends BaseAdapter {
	/**
	 * Width and height in pixels of each thumbnail in the photo strip.
	 */
	private static final int PHOTOS_SIZE = 100;
	public static final int REFRESH = 1;
	private ArrayList<DeviceInfo> mDevicesInfos;
	private LayoutInflater mInflater;
	/**
	 * The row whose slide is currently open, so that opening another row can shrink it and the
	 * dialog and delete actions can close it.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private Context mCtx;
	private Handler hanlder;
	/**
	 * A single flag for all rows, not one per row, toggled by any row's photo button.
	 */
	private boolean isShowPhotos = false;
	private boolean isZH = false;

	public AllDevicesAdapter(ArrayList<DeviceInfo> devicesInfos, Context ctx,Handler hand,boolean isZh) {
		mInflater = LayoutInflater.from(ctx);
		mDevicesInfos = devicesInfos;
		mCtx = ctx;
		hanlder = hand;
		isZH = isZh;
	}

	@Override
	public int getCount() {
		return mDevicesInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevicesInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows are always SlideViews built below, so the cast holds; the ViewHolder rides
		// in the view's tag.
		SlideView slideView = (SlideView) convertView;
		if (slideView == null) {
			final ViewHolder myHolder = new ViewHolder();
			View itemView = mInflater.inflate(R.layout.all_devices_item_layout,
					null);
			slideView = new SlideView(mCtx);
			slideView.setContentView(itemView);
			myHolder.tvName = (TextView) slideView
					.findViewById(R.id.device_name);
			myHolder.tvWifi = (TextView) slideView
					.findViewById(R.id.device_wifi);
			myHolder.imgLogo = (ImageView) slideView
					.findViewById(R.id.device_logo);
			myHolder.imgShowPhoto = (ImageView) slideView
					.findViewById(R.id.devices_go);
			myHolder.devices_content_control = (LinearLayout) slideView.findViewById(R.id.devices_content_control);
			myHolder.devices_content_layout = (LinearLayout) slideView.findViewById(R.id.devices_content_layout);
			myHolder.deleteHolder = (ViewGroup) slideView
					.findViewById(R.id.holder);
			myHolder.changeName = (ViewGroup) slideView.findViewById(R.id.change);
			myHolder.rootLayout = (RelativeLayout) slideView.findViewById(R.id.devies_list_root_layout);
			holder = myHolder;
			slideView.setOnSlideListener(new SlideView.OnSlideListener(){

				@Override
				public void onSlide(View view, int status) {
					// Collapses the previously open row so at most one row stays slid open.
					if (mLastSlideViewWithStatusOn != null
							&& mLastSlideViewWithStatusOn != view) {
						mLastSlideViewWithStatusOn.shrink();
					}
					// view slid open
					if(status == SlideView.SLIDE_STATUS_ON){
						// The photo strip of the row being opened is hidden and the shared flag
						// reset, so the next photo tap shows the strip again.
						isShowPhotos = false;
						myHolder.devices_content_control.setVisibility(LinearLayout.GONE);
						mLastSlideViewWithStatusOn = (SlideView) view;
					}
				}
			});
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		final DeviceInfo info = mDevicesInfos.get(position);
		final String ssid = info.getDeviceSSID();
		holder.imgLogo.setTag(info);
		holder.tvWifi.setText(ssid);
		holder.tvName.setText(info.getDeviceName());
		// Type 0 shows logo_dv and type 1 shows logo_recoder; any other value sets no background
		// here.
		switch (GlobalApp.getInstance().getDevicesType(ssid)) {
		case 0:
			holder.imgLogo.setBackgroundResource(R.drawable.logo_dv);
			break;
		case 1:
			holder.imgLogo.setBackgroundResource(R.drawable.logo_recoder);
			break;
		}
		// The listener is reattached on every bind so the message carries this binding's position,
		// not the one the recycled view first had.
		holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLastSlideViewWithStatusOn.shrink();
				Message msg = new Message();
				msg.what = 21;
				msg.obj = position;
				hanlder.sendMessage(msg);
			}
		});
		FilterInfo filter = GlobalApp.getInstance().getSSID2Rule(ssid);
		if(filter!=null){
			String isEdit = filter.getIs_edit();
			// A missing or empty is_edit counts as "0"; for example "1" shows the rename action
			// and "0" hides it. A non-numeric value makes parseInt throw.
			if(isEdit==null||"".equals(isEdit))
			{
				isEdit = "0";
			}
			if(Integer.parseInt(isEdit) != 0){
				slideView.showChangeName();
				holder.changeName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showChangeNameDialog(info);
					}
				});
			}else{
				slideView.hideChangeName();
			}
		}else{
			slideView.hideChangeName();
		}
		// 增加查看图片功能
		final ViewHolder holder_ = holder;
		holder.imgShowPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The first tap fills and shows the strip, the next tap hides it, using the shared
				// flag.
				if (!isShowPhotos) {
					isShowPhotos = true;
					holder_.devices_content_control.setVisibility(LinearLayout.VISIBLE);
					List<String> data = getImagePathFromSD(ssid);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(PHOTOS_SIZE, PHOTOS_SIZE);
					layoutParams.leftMargin = 10;
					//显示图片
					BitmapUtils bitmapUtils = null;
					if(bitmapUtils==null)
					{
						bitmapUtils = new BitmapUtils(mCtx);
					}
					// Old thumbnails are removed first so a recycled row or a repeat tap doesn't
					// stack images.
					holder_.devices_content_layout.removeAllViews();
					for (int i = 0; i < data.size(); i++) {
						ImageView view = new ImageView(mCtx);
						view.setScaleType(ImageView.ScaleType.FIT_XY);
						final String filePath = data.get(i);
						bitmapUtils.display(view,filePath);
						// All thumbnails share one LayoutParams: 100 by 100 pixels with a left
						// margin of 10.
						holder_.devices_content_layout.addView(view, layoutParams);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Message msg = new Message();
								msg.obj = filePath;
								msg.what = 20;
								hanlder.sendMessage(msg);
							}
						});
					}
					// Setting a listener makes the strip clickable, so taps on it are taken there
					// and do nothing.
					holder_.devices_content_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
						}
					});
				} else {
					isShowPhotos = false;
					holder_.devices_content_control.setVisibility(LinearLayout.GONE);
				}
			}
		});
		return slideView;
	}
	//读取sd卡图片
	private List<String> getImagePathFromSD(String ssid) {
		List<String> picList = new ArrayList<String>();
		// Lists a fixed folder on external storage; listFiles returns null when the folder is
		// absent or unreadable, which gives an empty list.
		String path = Environment.getExternalStorageDirectory().toString()+ "/PNJ iCAM/";
		File mfile = new File(path);
		File[] files = mfile.listFiles();

		if (files == null || files.length <= 0) {
			return picList;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (checkIsImageFile(file.getPath())) {
					picList.add(file.getPath());
			}
		}
		// Keeps at most five paths in listFiles order, which is not sorted; seven images yield the
		// first five listed.
		if(picList.size() > 5){
			picList = picList.subList(0, 5);
		}
		return picList;
	}
	private boolean checkIsImageFile(String fName) {
		boolean isImageFile = false;

		// 获取扩展名
		String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,
				fName.length()).toLowerCase();

		if (FileEnd.equals("jpg") || FileEnd.equals("gif")
				|| FileEnd.equals("png") || FileEnd.equals("jpeg")
				|| FileEnd.equals("bmp")) {
			isImageFile = true;
		} else {
			isImageFile = false;
		}
		return isImageFile;
	}
	/**
	 * Confirming stores the typed text as the name, even if empty, marks the device unsynced and
	 * sends what 22 with the DeviceInfo; both buttons close the open slide.
	 */
	public void showChangeNameDialog(final DeviceInfo info){
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.input_new_devices_name);
		final EditText eidtText = new EditText(mCtx);
		builder.setView(eidtText);
		builder.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = eidtText.getText().toString();
				info.setDeviceName(newName);
				info.setHasSYNC(DeviceInfo.HASSYNCFALSE);
				Message msg = new Message();
				msg.obj = info;
				msg.what = 22;
				hanlder.sendMessage(msg);
				mLastSlideViewWithStatusOn.shrink();
			}
		});
		builder.setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mLastSlideViewWithStatusOn.shrink();
			}
		});
		
		builder.create().show();
	}
	static class ViewHolder {
		public TextView tvName, tvWifi;
		public ImageView imgLogo;
		public ViewGroup deleteHolder;
		public ViewGroup changeName;
		public RelativeLayout rootLayout;
		public ImageView imgShowPhoto;
		public LinearLayout devices_content_control;
		public LinearLayout devices_content_layout;
	}
}
