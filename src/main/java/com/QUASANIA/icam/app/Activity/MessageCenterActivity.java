/*
 * Starts an activity with no layout or logic beyond the base onCreate call.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.os.Bundle;

public class MessageCenterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
