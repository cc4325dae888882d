/*
 * Maps one row of the BannerInfo table through the xUtils annotations, holding a banner's index,
 * size and four per-type values, all as strings. DBUtil.saveBanner empties the table before saving
 * a new list, so each save replaces every earlier row.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "BannerInfo")
public class BannerInfo {
	/**
	 * Key column with no getter or setter; lookups go by the other columns.
	 */
	@Id(column = "mID")
	private int mID;
	@Column(column = "mIndex")
	private String mIndex;
	@Column(column = "mTypeDV")
	private String mTypeDV;
	@Column(column = "mTypeAuto")
	private String mTypeAuto;
	@Column(column = "mTypeIPC")
	private String mTypeIPC;
	@Column(column = "mTypeOther")
	private String mTypeOther;
	/**
	 * Height and width are kept as text, so a caller needing numbers must parse them.
	 */
	@Column(column = "mHeight")
	private String mHeight;
	@Column(column = "mWidth")
	private String mWidth;
	
	public String getmTypeDV() {
		return mTypeDV;
	}
	public void setmTypeDV(String mTypeDV) {
		this.mTypeDV = mTypeDV;
	}
	public String getmTypeAuto() {
		return mTypeAuto;
	}
	public void setmTypeAuto(String mTypeAuto) {
		this.mTypeAuto = mTypeAuto;
	}
	public String getmTypeIPC() {
		return mTypeIPC;
	}
	public void setmTypeIPC(String mTypeIPC) {
		this.mTypeIPC = mTypeIPC;
	}
	public String getmTypeOther() {
		return mTypeOther;
	}
	public void setmTypeOther(String mTypeOther) {
		this.mTypeOther = mTypeOther;
	}
	public String getmHeight() {
		return mHeight;
	}
	public void setmHeight(String mHeight) {
		this.mHeight = mHeight;
	}
	public String getmWidth() {
		return mWidth;
	}
	public void setmWidth(String mWidth) {
		this.mWidth = mWidth;
	}
	public String getmIndex() {
		return mIndex;
	}
	public void setmIndex(String mIndex) {
		this.mIndex = mIndex;
	}
	
	
}
