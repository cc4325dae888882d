/*
 * Holds one banner entry for the BannerBean table: a picture URL and a content URL filed under a
 * parent type and an index. DBUtil keeps at most one stored row for each pair of parent type and
 * index.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "BannerBean")
public class BannerBean {
	/**
	 * Integer key with no getter or setter; lookups go by mParentType and mIndex instead.
	 */
	@Id(column = "mID")
	private int mID;
	@Column(column = "mParentType")
	private String mParentType;
	@Column(column = "mPicUrl")
	private String mPicUrl;
	@Column(column = "mContentUrl")
	private String mContentUrl;
	@Column(column = "mIndex")
	private String mIndex;
	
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
	public String getmIndex() {
		return mIndex;
	}
	public void setmIndex(String mIndex) {
		this.mIndex = mIndex;
	}
	
	
}
