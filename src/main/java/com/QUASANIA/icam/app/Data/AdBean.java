package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The launch ad of one device type; DBUtil keeps one bean per mParentType.
 */
@Table(name = "AdBean")
public class AdBean {
	@Id(column = "mID")
	private int mID;
	@Column(column = "mParentType")
	private String mParentType;
	@Column(column = "mPicUrl")
	private String mPicUrl;
	@Column(column = "mContentUrl")
	private String mContentUrl;

	public String getmParentType() {
		return mParentType;
	}
	public void setmParentType(String mParentType) {
		this.mParentType = mParentType;
	}
	public String getmPicUrl() {
		return mPicUrl;
	}
	public void setmPicUrl(String mPicUrl) {
		this.mPicUrl = mPicUrl;
	}
	public String getmContentUrl() {
		return mContentUrl;
	}
	public void setmContentUrl(String mContentUrl) {
		this.mContentUrl = mContentUrl;
	}
}
