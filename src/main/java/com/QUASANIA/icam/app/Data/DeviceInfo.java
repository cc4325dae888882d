/*
 * Describes one saved device for the DEVICEINFO table, keyed by its SSID, with the owning user
 * name and two integer flags that DBUtil uses for soft deletion and pending sync. A soft-deleted
 * device keeps its row with hasDelete at 1 and hasSYNC at 0, which hides it from getDevicesByUser
 * while getDeviceInfosNoSYNC still returns it.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "DEVICEINFO")
public class DeviceInfo
{
	/**
	 * One and zero flag values compared against the hasSYNC and hasDelete columns in DBUtil
	 * queries.
	 */
	public static int HASSYNCTRUE = 1;
	public static int HASSYNCFALSE = 0;
	public static int HASDELETETRUE = 1;
	public static int HASDELETEFALSE = 0;
	@Column(column = "deviceName")
	private String deviceName;
	/**
	 * SSID is the primary key, so saveOrUpdate replaces any stored device with the same SSID.
	 */
	@Id(column = "deviceSsid")
	private String deviceSSID;
	@Column(column = "devicePWD")
	private String devicePWD;
	@Column(column = "deviceType")
	private int deviceType;
	@Column(column = "deviceSEC")
	private int SEC;
	@Column(column = "username")
	private String UserName;
	@Column(column = "hasSYNC")
	private int hasSYNC;
	@Column(column = "hasDelete")
	private int hasDelete;

	public String getUserName()
	{
		return UserName;
	}

	public void setUserName(String userName)
	{
		UserName = userName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getDeviceSSID()
	{
		return deviceSSID;
	}

	public void setDeviceSSID(String deviceSSID)
	{
		this.deviceSSID = deviceSSID;
	}

	public String getDevicePWD()
	{
		return devicePWD;
	}

	public void setDevicePWD(String devicePWD)
	{
		this.devicePWD = devicePWD;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
	}

	public int getSEC()
	{
		return SEC;
	}

	public void setSEC(int sEC)
	{
		SEC = sEC;
	}
	
	public int getHasSYNC()
	{
		return hasSYNC;
	}

	public void setHasSYNC(int hasSYNC)
	{
		this.hasSYNC = hasSYNC;
	}

	public int getHasDelete()
	{
		return hasDelete;
	}

	public void setHasDelete(int hasDelete)
	{
		this.hasDelete = hasDelete;
	}


}
