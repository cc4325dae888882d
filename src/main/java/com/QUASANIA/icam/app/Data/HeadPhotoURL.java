package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The head photo last picked by a user; saveHeadPhotoURL keeps a single row.
 */
@Table(name = "HeadPhotoURL")
public class HeadPhotoURL {
	@Id(column = "mID")
	private int mID;
	@Column(column = "headPhotoUrl")
	private String headPhotoUrl;
	@Column(column = "username")
	private String username;

	public void setHeadPhotoUrl(String headPhotoUrl) {
		this.headPhotoUrl = headPhotoUrl;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
