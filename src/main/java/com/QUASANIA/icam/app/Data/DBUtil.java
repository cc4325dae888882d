/*
 * Wraps one xUtils DbUtils handle on the SportDV.db database and offers save, load and delete
 * calls for devices, the logged-in user, filters, messages, advertisements, launch data and
 * banners. Most writers delete the old rows of a type, or the rows sharing a key, before saving
 * the new ones, so old and new data do not mix. Each database call catches DbException and prints
 * it, and the methods that return something report failure as false, null or an empty list.
 * Opening the database at version 4 runs the upgrade listener, which drops old message tables and
 * rebuilds the filter table.
 */
package com.QUASANIA.icam.app.Data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.QUASANIA.icam.app.common.GlobalApp;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DBUtil
{
	private String DBName = "SportDV.db";
	private DbUtils mDbUtils;
	public static final int DB_VERSION = 4;

	public DBUtil(Context context)
	{
		mDbUtils = DbUtils.create(context, DBName, DB_VERSION, new DbUtils.DbUpgradeListener()
		{

			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion)
			{
				// deleteAllMessageBefore4Version works through mDbUtils, so the field is set to
				// the handle passed in; if the listener runs while create is still executing, the
				// constructor's assignment has not happened yet.
				mDbUtils = db;
				// Databases older than version 4 lose both legacy message tables; for example an
				// upgrade from 2 to 4 drops them and then also rebuilds the filters below.
				if(oldVersion < 4){
					deleteAllMessageBefore4Version();
				}
				if (newVersion > oldVersion)
				{// 需要升级
					// Whenever the version rises, filters are read from this legacy table name,
					// and oldVersion tells updateTableForName how to fill isHide.
					updateTableForName(db, "com_eken_icam_sportdv_app_Data_FilterInfo", oldVersion);
				}

			}
		});
		// With transactions off, a deleteAll followed by a save run as separate steps, so a failed
		// save leaves the table already emptied.
		mDbUtils.configAllowTransaction(false);
	}

	/**
	 * Reads mRule and mType from every row of tabName, sets isHide to "1" on each filter, then
	 * replaces the FilterInfo table with that list.
	 */
	public void updateTable(DbUtils db, String tabName){
		try {

			List<FilterInfo> filterInfoList = new ArrayList<FilterInfo>();
			String sql = "select * from " + tabName;
			Cursor cursor = db.execQuery(sql);
			while(cursor.moveToNext()){
				FilterInfo filterInfo = new FilterInfo();
				filterInfo.setmRule(cursor.getString(cursor.getColumnIndex("mRule")));
				filterInfo.setmType(cursor.getString(cursor.getColumnIndex("mType")));
				filterInfo.setIsHide("1");
				filterInfoList.add(filterInfo);
			}
			cursor.close();
			// 先删掉表，然后再加到数据库
			db.dropTable(FilterInfo.class);
			// The list was built in memory first, so the rows survive dropping the table and are
			// written back into the FilterInfo table.
			db.saveOrUpdateAll(filterInfoList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 数据库升级
	 * @param db
	 */
	public void updateTableForName(DbUtils db, String tabName,int oldVersion){
		// Copies each filter out of tabName, fills isHide according to oldVersion, gives it a
		// default name and is_edit "0", then drops and refills the FilterInfo table. If tabName
		// does not exist, execQuery throws DbException and nothing is dropped.
		try {

			List<FilterInfo> filterInfoList = new ArrayList<FilterInfo>();
			String sql = "select * from " + tabName;
			Cursor cursor = db.execQuery(sql);
			while(cursor.moveToNext()){
				FilterInfo filterInfo = new FilterInfo();
				filterInfo.setmRule(cursor.getString(cursor.getColumnIndex("mRule")));
				String type = cursor.getString(cursor.getColumnIndex("mType"));
				filterInfo.setmType(type);
				// Version 3 rows already have an isHide column and keep their value; older rows
				// get "1"; for oldVersion above 3, isHide is left null.
				if(oldVersion == 3){
					filterInfo.setIsHide(cursor.getString(cursor.getColumnIndex("isHide")));
				}else if(oldVersion < 3){
					filterInfo.setIsHide("1");
				}
				// 类型2使用类型1的默认名称
				if(Integer.parseInt(type) == 2){
					// Only the lookup key changes: mType was already set to "2" above, so a type-2
					// row keeps type 2 but takes type 1's default name.
					type = "1";
				}
				// mType must hold an integer string, since both parseInt calls here run on it.
				filterInfo.setmName(GlobalApp.getInstance().devicesDefaultName(Integer.parseInt(type)));
				filterInfo.setIs_edit("0");
				filterInfoList.add(filterInfo);
			}
			cursor.close();
			// 先删掉表，然后再加到数据库
			db.dropTable(FilterInfo.class);
			db.saveOrUpdateAll(filterInfoList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Linear, case-sensitive scan of dbFildsList for fildName; an empty list gives false.
	 */
	public boolean isExist(List<String> dbFildsList, String fildName){
		boolean result = false;
		for(int i = 0;i < dbFildsList.size();i++){
			if(dbFildsList.get(i).equals(fildName)){
				result = true;
				break;
			}
		}
		return result;
	}
	// 增加设备
	public boolean addDevices(DeviceInfo deviceInfo)
	{
		boolean reslut = false;
		try
		{
			mDbUtils.saveOrUpdate(deviceInfo);
			reslut = true;
		}
		catch (DbException e)
		{
			reslut = false;
			e.printStackTrace();
		}
		return reslut;
	}

	// 获得设备
	public List<DeviceInfo> getDevicesByUser(String name)
	{
		List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		try
		{
			// A null or empty name selects devices stored with an empty username, the rows
			// updateDeviceInfosUserInfo later hands to a user; soft-deleted devices are left out
			// either way.
			if (TextUtils.isEmpty(name))
			{
				deviceInfos = mDbUtils.findAll(Selector.from(DeviceInfo.class).where("username", "=", "").and("hasDelete", "=", DeviceInfo.HASDELETEFALSE));
			}
			else
			{
				deviceInfos = mDbUtils.findAll(Selector.from(DeviceInfo.class).where("username", "=", name).and("hasDelete", "=", DeviceInfo.HASDELETEFALSE));
			}

		}
		catch (DbException e)
		{

			e.printStackTrace();
		}
		return deviceInfos;
	}

	// 删除设备
	public boolean deleteDeviceInfo(DeviceInfo deviceInfo, boolean deleteDB)
	{
		boolean reslut = false;
		try
		{
			// deleteDB true removes the row; false keeps it with hasDelete 1 and hasSYNC 0, so
			// getDevicesByUser drops it while getDeviceInfosNoSYNC still returns it.
			if (deleteDB)
			{
				mDbUtils.delete(deviceInfo);
			}
			else
			{
				deviceInfo.setHasDelete(DeviceInfo.HASDELETETRUE);
				deviceInfo.setHasSYNC(DeviceInfo.HASSYNCFALSE);
				mDbUtils.update(deviceInfo, "hasDelete", "hasSYNC");
			}

			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public boolean deleteDeviceInfoByUser(UserInfo userInfo)
	{
		boolean reslut = false;
		try
		{
			// Removes every device whose username column equals this user's name, soft-deleted
			// ones included.
			mDbUtils.delete(DeviceInfo.class, WhereBuilder.b("username", "=", userInfo.getUsername()));
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public boolean saveLoginUserInfo(UserInfo userInfo)
	{
		boolean reslut = false;
		try
		{
			// Clearing the table first keeps a single user row, which getLoginUserInfo relies on.
			mDbUtils.deleteAll(UserInfo.class);
			mDbUtils.save(userInfo);
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public boolean updateDeviceInfosUserInfo(UserInfo currentUserInfo)
	{
		boolean reslut = false;
		try
		{
			// Devices saved without a user, such as the empty-name case of getDevicesByUser, are
			// given the current user's name; only the username column is updated, and finding no
			// such rows still returns true.
			List<DeviceInfo> infos = mDbUtils.findAll(Selector.from(DeviceInfo.class).where("username", "=", ""));
			if (infos != null && infos.size() > 0)
			{
				for (int i = 0; i < infos.size(); i++)
				{
					infos.get(i).setUserName(currentUserInfo.getUsername());
				}
				mDbUtils.updateAll(infos, "username");
			}
			reslut = true;
		}
		catch (DbException e)
		{

			e.printStackTrace();
		}
		return reslut;
	}

	public UserInfo getLoginUserInfo()
	{
		// Starts as an empty UserInfo, so an empty table returns an object with unset fields
		// rather than null; only a DbException yields null.
		UserInfo reslut = new UserInfo();
		try
		{
			String sql = "select * from USERINFO";
			Cursor cursor = mDbUtils.execQuery(sql);
			// Each row overwrites the same object, so with several rows the last one read wins.
			while (cursor.moveToNext())
			{

				reslut.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				reslut.setFullName(cursor.getString(cursor.getColumnIndex("fullName")));
				reslut.setUseEmail(cursor.getString(cursor.getColumnIndex("useEmail")));
				reslut.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
				reslut.setUsername(cursor.getString(cursor.getColumnIndex("username")));
				reslut.setPassword(cursor.getString(cursor.getColumnIndex("password")));
				reslut.setmName(cursor.getString(cursor.getColumnIndex("mName")));
				reslut.setUnique(cursor.getString(cursor.getColumnIndex("uniqueInfo")));
				reslut.setSessionID(cursor.getString(cursor.getColumnIndex("sessionID")));
				reslut.setSeesionTime(cursor.getString(cursor.getColumnIndex("seesionTime")));
				reslut.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
				reslut.setUid(cursor.getString(cursor.getColumnIndex("uid")));
				reslut.setType(cursor.getString(cursor.getColumnIndex("type")));
				reslut.setIconUrl(cursor.getString(cursor.getColumnIndex("iconUrl")));

			}
			cursor.close();
		}
		catch (DbException e)
		{
			e.printStackTrace();
			
			return null;
		}
		return reslut;
	}

	public boolean saveDeviceInfos(List<DeviceInfo> deviceInfos)
	{
		boolean reslut = false;
		try
		{
			// Deletes the devices of every user, soft-deleted ones too, before saving the new
			// list.
			mDbUtils.deleteAll(DeviceInfo.class);
			mDbUtils.saveAll(deviceInfos);
			reslut = true;
		}
		catch (DbException e)
		{

			e.printStackTrace();
		}
		return reslut;
	}

	public List<DeviceInfo> getDeviceInfosNoSYNC(String userName)
	{
		List<DeviceInfo> reslut = new ArrayList<DeviceInfo>();
		try
		{
			// Returns this user's devices with hasSYNC 0, including soft-deleted ones, since
			// hasDelete is not checked.
			reslut = mDbUtils.findAll(Selector.from(DeviceInfo.class).where("username", "=", userName).and("hasSYNC", "=", DeviceInfo.HASSYNCFALSE));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public boolean updateDeviceInfosHasSYNC(List<DeviceInfo> deviceInfos)
	{
		boolean reslut = false;
		try
		{
			// Writes only the hasSYNC column of each object, so callers set the flag on the list
			// before calling.
			mDbUtils.updateAll(deviceInfos, "hasSYNC");
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	// 广告
	public boolean saveAdvertisement(List<Advertisement> advertisements)
	{
		boolean reslut = false;
		try
		{
			mDbUtils.deleteAll(Advertisement.class);
			mDbUtils.saveAll(advertisements);
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public boolean adduserPersonInfo(UserPersonInfo userPersonInfo)
	{
		boolean reslut = false;
		try
		{
			mDbUtils.saveOrUpdate(userPersonInfo);
			reslut = true;
		}
		catch (DbException e)
		{
			reslut = false;
			e.printStackTrace();
		}
		return reslut;
	}

	public List<Advertisement> getAllAdvertisements()
	{
		// Unlike getProductFilter, a DbException leaves this null rather than an empty list.
		List<Advertisement> reslut = null;
		try
		{
			reslut = mDbUtils.findAll(Advertisement.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public boolean deleteAdvertisement()
	{
		boolean reslut = false;
		try
		{
			mDbUtils.deleteAll(Advertisement.class);
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	// 过滤器
	public boolean saveProductFilter(List<FilterInfo> filterInfos)
	{
		boolean reslut = false;
		try
		{
			mDbUtils.deleteAll(FilterInfo.class);
			mDbUtils.saveAll(filterInfos);
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	// 头像
	public boolean saveHeadPhotoURL(HeadPhotoURL headPhotoURL)
	{
		boolean reslut = false;
		try
		{
			mDbUtils.deleteAll(HeadPhotoURL.class);
			mDbUtils.save(headPhotoURL);
			reslut = true;
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public HeadPhotoURL getHeadPhotoURL()
	{
		HeadPhotoURL reslut = null;
		try
		{
			reslut = mDbUtils.findFirst(HeadPhotoURL.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;
	}

	public List<FilterInfo> getProductFilter()
	{
		List<FilterInfo> reslut = null;
		try
		{
			reslut = mDbUtils.findAll(FilterInfo.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		// Callers always get a list: a failed or empty lookup gives a new empty one.
		if (reslut == null)
		{
			reslut = new ArrayList<FilterInfo>();
		}
		return reslut;
	}

	// 消息
	public void addMessages(Messages msg)
	{
		try
		{
			mDbUtils.save(msg);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteAllMessage()
	{
		try
		{

			mDbUtils.deleteAll(MessageInfo.class);
			mDbUtils.deleteAll(Messages.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}

	}

	public void deleteMessage(Messages msg)
	{
		try
		{
			mDbUtils.delete(msg);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}

	}

	public List<Messages> getAllMessages()
	{
		List<Messages> reslut = null;
		try
		{
			// Loads all parent messages, then for each one runs a query for the MessageInfo rows
			// whose mParentMessageID equals its mMessageID; the cast needs findAll to return an
			// ArrayList.
			reslut = mDbUtils.findAll(Messages.class);
			if (reslut != null)
			{
				for (int i = 0; i < reslut.size(); i++)
				{
					Messages me = reslut.get(i);
					me.setMessageInfoList((ArrayList<MessageInfo>) mDbUtils.findAll(Selector.from(MessageInfo.class).where("mParentMessageID", "=", me.getmMessageID())));
				}
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return reslut;

	}

	public void addMessageInfo(MessageInfo msg)
	{
		try
		{
			mDbUtils.save(msg);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteMessageInfo(Messages messages)
	{
		try
		{
			// Removes only the child MessageInfo rows of this message; deleteMessage removes the
			// parent row, so both calls are needed to clear one message fully.
			mDbUtils.delete(MessageInfo.class, WhereBuilder.b("mParentMessageID", "=", messages.getmMessageID()));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	// 启动
	public void addLaunchInfo(LaunchInfo laun)
	{
		try
		{
			// The table is emptied first, so getLaunchInfo's findFirst sees only this row.
			mDbUtils.deleteAll(LaunchInfo.class);
			mDbUtils.save(laun);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public LaunchInfo getLaunchInfo()
	{
		LaunchInfo result = null;
		try
		{
			result = mDbUtils.findFirst(LaunchInfo.class);
		}
		catch (DbException e)
		{

			e.printStackTrace();
		}
		return result;
	}

	// 广告
	public void addADBean(AdBean bean)
	{
		try
		{
			// Keeps one AdBean per mParentType, matching getADBean's lookup by that type.
			mDbUtils.delete(AdBean.class, WhereBuilder.b("mParentType", "=", bean.getmParentType()));
			mDbUtils.save(bean);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public AdBean getADBean(String type)
	{
		AdBean result = null;
		try
		{
			result = mDbUtils.findFirst(Selector.from(AdBean.class).where("mParentType", "=", type));
		}
		catch (DbException e)
		{

			e.printStackTrace();
		}
		return result;
	}

	public void deleteLaunchAd()
	{
		try
		{

			mDbUtils.deleteAll(LaunchInfo.class);
			mDbUtils.deleteAll(AdBean.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}

	}

	// Banner
	public void saveBanner(List<BannerInfo> bannerInfos)
	{
		try
		{
			mDbUtils.deleteAll(BannerInfo.class);
			mDbUtils.saveAll(bannerInfos);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public List<BannerInfo> getAllBanner()
	{
		List<BannerInfo> result = null;
		try
		{
			result = mDbUtils.findAll(BannerInfo.class);
		}
		catch (DbException e)
		{

			e.printStackTrace();
		}
		return result;
	}

	public void addBannerBean(BannerBean bean)
	{
		try
		{
			// Keeps one BannerBean per pair of mParentType and mIndex, the same pair getBannerBean
			// looks up.
			mDbUtils.delete(
					BannerBean.class,
						WhereBuilder.b("mParentType", "=", bean.getmParentType())
							.and("mIndex", "=", bean.getmIndex()
					));
			mDbUtils.save(bean);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public BannerBean getBannerBean(String type, String index)
	{
		BannerBean result = null;
		try
		{
			result = mDbUtils.findFirst(Selector.from(BannerBean.class)
					.where("mParentType", "=", type).and("mIndex", "=", index));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public void deleteAllMessageBefore4Version(){
		try
		{
			// Legacy tables are dropped by literal name; both drops share one try, so if the first
			// fails, for example because that table is missing, the second is not attempted.
			String tableMessage = "com_eken_icam_sportdv_app_Data_Messages";
			String tableMessageInfo = "com_eken_icam_sportdv_app_Data_MessageInfo";
			String sql = "DROP TABLE ";
			mDbUtils.execNonQuery(sql+tableMessage);
			mDbUtils.execNonQuery(sql+tableMessageInfo);

		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

}
