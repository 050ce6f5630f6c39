package com.calnelix.ghosthunter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calnelix.core.DataReceiver;

/**
 * The launcher. Shows the app's name for a moment, then goes on to the live view when the camera
 * is attached, or else to WaitingForConnection.
 */
public class SplashScreen extends Activity {
    private static final int SPLASH_TIME = 1000;
    private static final String ACTION_USB_PERMISSION = "com.calnelix.ghosthunter.USB_PERMISSION";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable goOn = new Runnable() {
        @Override
        public void run() {
            UsbDevice calneLix = DataReceiver.getCalneLix(SplashScreen.this);
            if (calneLix == null) {
                startActivity(new Intent(SplashScreen.this, WaitingForConnection.class));
                finish();
            } else {
                startCalneLix(SplashScreen.this, calneLix);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        handler.postDelayed(goOn, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(goOn);
        super.onDestroy();
    }

    /**
     * DataReceiver waits for the USB permission, so it is asked for here when missing. The live
     * view replaces the calling screen.
     */
    static void startCalneLix(Activity activity, UsbDevice calneLix) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(calneLix)) {
            usbManager.requestPermission(calneLix, PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_USB_PERMISSION), 0));
        }
        Intent intent = new Intent(activity, CalneLix.class);
        intent.putExtra("started", true);
        activity.startActivity(intent);
        activity.finish();
    }
}
