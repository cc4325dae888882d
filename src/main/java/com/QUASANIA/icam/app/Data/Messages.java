/*
 * Groups message entries under one message ID with a time string, mapped by xUtils annotations to
 * the Messages table.
 */
package com.QUASANIA.icam.app.Data;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;

@Table(name = "Messages")
public class Messages {
    /**
     * The message ID is the table's primary key.
     */
    @Id(column = "mMessageID")
    private String mMessageID;

    @Column(column = "mTime")
    private String mTime;

    /**
     * The getter and setter pass the same list reference, so changes made through either one are
     * shared with this object.
     */
    @Column(column = "messageInfoList")
    private ArrayList<MessageInfo> messageInfoList;

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String mTime) {
        this.mTime = mTime;
    }


    public String getmMessageID() {
        return mMessageID;
    }

    public void setmMessageID(String mMessageID) {
        this.mMessageID = mMessageID;
    }

    public ArrayList<MessageInfo> getMessageInfoList() {
        return messageInfoList;
    }

    public void setMessageInfoList(ArrayList<MessageInfo> messageInfoList) {
        this.messageInfoList = messageInfoList;
    }
}
