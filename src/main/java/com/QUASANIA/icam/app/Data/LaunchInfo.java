/*
 * Holds the launch settings saved by DBUtil.addLaunchInfo, which empties the LaunchInfo table
 * first, so getLaunchInfo's findFirst returns the single stored row or null. Every value is a
 * string, so readers parse any numbers themselves.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "LaunchInfo")
public class LaunchInfo {
	
	/**
	 * mVersion is the key; because the table is emptied before each save, a new version never
	 * collides with an old row.
	 */
	@Id(column = "mVersion")
	private String mVersion;
	
	@Column(column = "mInterval")
	private String mInterval;
	@Column(column = "mShowTimes")
	private String mShowTimes;
	
	/**
	 * Four per-type values, one each for DV, AUTO, IPC and Other, stored as text like every other
	 * field here.
	 */
	@Column(column = "mType_DV")
	private String mType_DV;
	@Column(column = "mType_AUTO")
	private String mType_AUTO;
	@Column(column = "mType_IPC")
	private String mType_IPC;
	@Column(column = "mType_Other")
	private String mType_Other;
	@Column(column = "mAdLaunchTimes")
	private String mAdLaunchTimes;
	public String getmVersion() {
		return mVersion;
	}
	public void setmVersion(String mVersion) {
		this.mVersion = mVersion;
	}
	public String getmInterval() {
		return mInterval;
	}
	public void setmInterval(String mInterval) {
		this.mInterval = mInterval;
	}
	public String getmShowTimes() {
		return mShowTimes;
	}
	public void setmShowTimes(String mShowTimes) {
		this.mShowTimes = mShowTimes;
	}
	public String getmType_DV() {
		return mType_DV;
	}
	public void setmType_DV(String mType_DV) {
		this.mType_DV = mType_DV;
	}
	public String getmType_AUTO() {
		return mType_AUTO;
	}
	public void setmType_AUTO(String mType_AUTO) {
		this.mType_AUTO = mType_AUTO;
	}
	public String getmType_IPC() {
		return mType_IPC;
	}
	public void setmType_IPC(String mType_IPC) {
		this.mType_IPC = mType_IPC;
	}
	public String getmType_Other() {
		return mType_Other;
	}
	public void setmType_Other(String mType_Other) {
		this.mType_Other = mType_Other;
	}
	public String getmAdLaunchTimes() {
		return mAdLaunchTimes;
	}
	public void setmAdLaunchTimes(String mAdLaunchTimes) {
		this.mAdLaunchTimes = mAdLaunchTimes;
	}

	
	
}
