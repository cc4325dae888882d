/*
 * Shows the about screen: a fixed title, the app version text and a back arrow that closes it.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;

public class MoreAboutActivity extends Activity{
	
	private ImageView img;
	private TextView number_info;
	private TextView compay_info;
	private TextView connection_info;
	private String compay = "Contoso Cameras";
	private String connection_str = "";
	private TextView activity_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_moreabout);
		
		img = (ImageView)this.findViewById(R.id.left_img_back);
		img.setVisibility(View.VISIBLE);
		number_info = (TextView) this.findViewById(R.id.number_info);
		compay_info = (TextView) this.findViewById(R.id.compay_info);
		activity_title = (TextView) this.findViewById(R.id.activity_title);
		// The title comes from the about string resource, so it follows the device language.
		activity_title.setText(R.string.about);
		// The version text comes from GlobalApp.getVersion for this context, not from the layout.
		number_info.setText(GlobalApp.getVersion(this));
		
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to whichever activity started this one, with no result set.
				finish();
			}
		});
	}
}
