/*
 * Holds one message entry for the xUtils database table MessageInfo. Each field maps by annotation
 * to a column of the same name and is read or written through plain getters and setters.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MessageInfo")
public class MessageInfo {
    /**
     * The content URL is the primary key, so entries that share a URL map to the same row.
     */
    @Id(column = "mContentUrl")
    private String mContentUrl;
    @Column(column = "mMessageTitle")
    private String mMessageTitle;
    @Column(column = "mImageUrl")
    private String mImageUrl;
    /**
     * The parent ID is a plain string, and nothing here checks it against any Messages row.
     */
    @Column(column = "mParentMessageID")
    private String mParentMessageID;
    @Column(column = "mDesc")
    private String mDesc;


    /**
     * The accessors store and return values as given, so any field can be null.
     */
    public String getmMessageTitle() {
        return mMessageTitle;
    }

    public void setmMessageTitle(String mMessageTitle) {
        this.mMessageTitle = mMessageTitle;
    }

    public String getmImageUrl() {
        return mImageUrl;
    }

    public void setmImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getmContentUrl() {
        return mContentUrl;
    }

    public void setmContentUrl(String mContentUrl) {
        this.mContentUrl = mContentUrl;
    }

    public String getmParentMessageID() {
        return mParentMessageID;
    }

    public void setmParentMessageID(String mParentMessageID) {
        this.mParentMessageID = mParentMessageID;
    }
    public String getmDesc() {
        return mDesc;
    }

    public void setmDesc(String mDesc) {
        this.mDesc = mDesc;
    }

}
