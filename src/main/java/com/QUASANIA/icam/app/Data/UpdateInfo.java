/*
 * Holds an update's version string, URL and file name without checks. Each field stays null until
 * its setter is called.
 */
package com.QUASANIA.icam.app.Data;

public class UpdateInfo {
    private String mVersion;
    private String mURl;
    private String mFileName;

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getmURl() {
        return mURl;
    }

    public void setmURl(String mURl) {
        this.mURl = mURl;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }
}
