/*
 * Binds a list of Messages to rows with a picture, a title and a description, loading each picture
 * through the shared ImageFetcher with a default placeholder. Each Messages entry may hold several
 * MessageInfo items, and all of them write into the same row. FomatTime is a separate helper that
 * turns a seconds timestamp into month-day hour-minute text.
 */
package com.QUASANIA.icam.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.QUASANIA.icam.app.Data.MessageInfo;
import com.QUASANIA.icam.app.Data.Messages;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.utils.ImageFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Messages> data; 
	private LayoutInflater inflater;
	/**
	 * Supplied by the caller and shared; its loading image is reset on every bind.
	 */
	private ImageFetcher mImageFetcher = null;
	
	
	public MessageAdapter(Context context, ArrayList<Messages> data, ImageFetcher imageFetcher) {
		super();
		this.context = context;
		this.data = data;
		this.mImageFetcher = imageFetcher;
		inflater = LayoutInflater.from(context);
		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convert, ViewGroup viewGroup) {
		ViewHolder vh;
		if(convert == null){
			vh = new ViewHolder();
			convert = inflater.inflate(R.layout.message, null);
			vh.messagePic = (ImageView) convert.findViewById(R.id.message_pic);
			vh.messageTitle = (TextView) convert.findViewById(R.id.message_title);
			vh.messageDesc = (TextView) convert.findViewById(R.id.message_desc);
			vh.message_content_layout = (RelativeLayout) convert.findViewById(R.id.message_content_layout);
			convert.setTag(vh);
		}else{
			vh = (ViewHolder) convert.getTag();
		}
		Messages messages = data.get(position);
		ArrayList<MessageInfo> items = messages.getMessageInfoList();
		MessageInfo item;
		int size = items.size();
		// Every MessageInfo writes into the same row views, so the last one is what shows. An
		// empty list shows the placeholder and no texts, not what the recycled row had.
		vh.messagePic.setImageResource(R.drawable.ad_defaulte);
		vh.messageTitle.setText("");
		vh.messageDesc.setText("");
		for(int i=0;i<size;i++){
			item = items.get(i);
				mImageFetcher.setLoadingImage(R.drawable.ad_defaulte);
				// The picture is loaded by URL into the row's ImageView, showing ad_defaulte until
				// the load finishes.
				mImageFetcher.loadImage(true, item.getmImageUrl(), vh.messagePic);
				vh.messageTitle.setText(item.getmMessageTitle());
				vh.messageDesc.setText(item.getmDesc());
				//register event
				vh.message_content_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				});
		}
		return convert;
	}
	/**
	 * Parses seconds as an int, so a non-numeric or out-of-range string throws; "60" becomes 60000
	 * milliseconds, then is formatted as "MM-dd HH:mm" in the device's default time zone.
	 */
	public String FomatTime(String timeString){
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		Long time = new Long(Integer.parseInt(timeString));
		time = time*1000L;
		return format.format(time);
	}
	public class ViewHolder{
		private ImageView messagePic;
		private TextView messageTitle;
		private TextView messageDesc;
		private RelativeLayout message_content_layout;
	}

}
