/*
 * Carries one product filter rule with its type, display name and two string flags; it has no
 * @Table annotation, so the library chooses the table name itself.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

public class FilterInfo {
	/**
	 * The rule text is the primary key, so two filters with the same rule cannot both be stored.
	 */
	@Id(column = "mRule")
	private String mRule;
	@Column(column = "mType")
	private String mType;
	@Column(column = "isHide")
	private String isHide;
	@Column(column = "mName")
	private String mName;
	@Column(column = "is_edit")
	private String is_edit;

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getmRule() {
		return mRule;
	}

	public void setmRule(String mRule) {
		this.mRule = mRule;
	}

	public String getIsHide(){
		return isHide;
	}
	public void setIsHide(String isHide){
		this.isHide = isHide;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getIs_edit() {
		return is_edit;
	}

	public void setIs_edit(String is_edit) {
		this.is_edit = is_edit;
	}

}
