/*
 * Shows the personal page layout and routes taps on its login text and two rows through one
 * onClick. The login entry opens LoginActivity, the personal information row shows a short Toast,
 * and the third row's case takes no action. mContext, set by the constructor or by initUI,
 * supplies the context for the Toast and the Intent.
 */
package com.QUASANIA.icam.app.frag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Activity.LoginActivity;
import com.QUASANIA.icam.app.R;

public class AboutFragment extends Fragment implements View.OnClickListener {
	private Context mContext;
	private TextView login;
	private RelativeLayout personal_information, eken_about;
	private RelativeLayout registerlayout;

	/**
	 * All Toasts and started activities use the stored context; a fragment the system restores
	 * stores its hosting activity.
	 */
	public AboutFragment(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * When the system recreates the fragment it calls this constructor, which leaves mContext null
	 * until initUI fills it.
	 */
	public AboutFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.new_myself_activity, container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view) {
		if (mContext == null)
			mContext = getActivity();
		login = (TextView) view.findViewById(R.id.myself_vip_login);
		login.setOnClickListener(this);
		personal_information = (RelativeLayout) view.findViewById(R.id.personal_information);
		personal_information.setOnClickListener(this);
		eken_about = (RelativeLayout) view.findViewById(R.id.eken_about);
		eken_about.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so each listener set in initUI needs a case here or its tap is
		// ignored.
		switch (v.getId()) {
		case R.id.myself_vip_login:
			startActivity(new Intent(mContext, LoginActivity.class));
			break;
		case R.id.personal_information:
			Toast.makeText(mContext, "正在实现中,请稍候...", Toast.LENGTH_SHORT).show();
			break;
		case R.id.eken_about:
			break;
		}
	}
}
