package com.calnelix.ghosthunter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.calnelix.core.DataReceiver;

/**
 * Asks for the camera and, while shown, waits for it; then goes on to the live view.
 */
public class WaitingForConnection extends Activity {
    /**
     * Set by CalneLix when the camera was unplugged in the live view.
     */
    public static boolean started = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            goOnWhenConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_for_connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        goOnWhenConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUsbReceiver);
    }

    private void goOnWhenConnected() {
        UsbDevice calneLix = DataReceiver.getCalneLix(this);
        if (calneLix != null && !isFinishing()) {
            SplashScreen.startCalneLix(this, calneLix);
        }
    }
}
