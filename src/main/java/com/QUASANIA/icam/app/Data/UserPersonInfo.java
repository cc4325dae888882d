package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "UserPersonInfo")
public class UserPersonInfo {
	@Id(column = "mID")
	private int mID;
}
