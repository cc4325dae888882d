package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "Advertisement")
public class Advertisement {
	@Id(column = "mID")
	private int mID;
}
