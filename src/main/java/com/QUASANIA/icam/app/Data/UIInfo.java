/*
 * Pairs a settings label, a preview label and an icon ID, all set by the constructor.
 */
package com.QUASANIA.icam.app.Data;

public class UIInfo {
    public String uiStringInSetting="";
    public String uiStringInPreview="";
    public int iconID=0;

    public UIInfo(String inSet,String inPre,int id){
        uiStringInSetting=inSet;
        uiStringInPreview=inPre;
        iconID=id;
    }
}
