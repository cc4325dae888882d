/*
 * Offers three device kinds and opens WIFIListActivity for the one chosen, passing its number in
 * the add_devices_type extra; the cancel row closes the screen. onCreate registers with GlobalApp
 * and ExitApp and then wires the four rows to onClick.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.ExitApp;
import com.QUASANIA.icam.app.common.GlobalApp;

public class AddDevicesActivity extends Activity implements View.OnClickListener{
    private RelativeLayout item_ipc;
    private RelativeLayout item_sportdv;
    private RelativeLayout item_auto;
    private RelativeLayout item_cancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_devices_layout);
        GlobalApp.getInstance().setAppContext(getApplicationContext());
        GlobalApp.getInstance().setCurrentApp(this);
        ExitApp.getInstance().addActivity(this);
        initWidget();
    }
    private void initWidget(){
        item_ipc = (RelativeLayout) findViewById(R.id.item_ipc);
        item_sportdv = (RelativeLayout)findViewById(R.id.item_sportdv);
        item_auto = (RelativeLayout)findViewById(R.id.item_auto);
        item_cancel = (RelativeLayout)findViewById(R.id.item_cancel);
        item_ipc.setOnClickListener(this);
        item_sportdv.setOnClickListener(this);
        item_auto.setOnClickListener(this);
        item_cancel.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Maps each row to the extra value: the IPC row sends 1, sport DV sends 2 and AUTO sends
        // 3; the receiving screen reads these numbers, so they must stay in step with it.
        switch (v.getId()){
            case R.id.item_ipc:
                addDevices(1);
                break;
            case R.id.item_sportdv:
                addDevices(2);
                break;
            case R.id.item_auto:
                addDevices(3);
                break;
            case R.id.item_cancel:
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * This screen is not finished here, so leaving the Wi-Fi list returns to it.
     */
    public void addDevices(int devicesType) {
        Intent intent = new Intent(this, WIFIListActivity.class);
        intent.putExtra("add_devices_type", devicesType);
        startActivity(intent);
    }
}
