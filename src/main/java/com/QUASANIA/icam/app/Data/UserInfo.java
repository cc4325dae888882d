package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The logged-in account; saveLoginUserInfo keeps a single row. getLoginUserInfo reads these
 * columns by name, so the column strings must stay as they are.
 */
@Table(name = "USERINFO")
public class UserInfo {
	@Id(column = "id")
	private int id;
	@Column(column = "uid")
	private String uid;
	@Column(column = "type")
	private String type;
	@Column(column = "username")
	private String username;
	@Column(column = "password")
	private String password;
	@Column(column = "fullName")
	private String fullName;
	@Column(column = "nickname")
	private String nickname;
	@Column(column = "useEmail")
	private String useEmail;
	@Column(column = "address")
	private String address;
	@Column(column = "phoneNumber")
	private String phoneNumber;
	@Column(column = "iconUrl")
	private String iconUrl;
	@Column(column = "mName")
	private String mName;
	@Column(column = "uniqueInfo")
	private String unique;
	@Column(column = "sessionID")
	private String sessionID;
	@Column(column = "seesionTime")
	private String seesionTime;

	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getUseEmail() {
		return useEmail;
	}
	public void setUseEmail(String useEmail) {
		this.useEmail = useEmail;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public void setUnique(String unique) {
		this.unique = unique;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public void setSeesionTime(String seesionTime) {
		this.seesionTime = seesionTime;
	}
}
