package com.calnelix.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnelix.ghosthunter.CalneLix;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads frames from the USB device through the native library into the four shared guiBuffers in
 * turn. Posts IR state (IR_STATE), battery level (BATTERY_LEVEL) and init failure (USB_ERR) to the
 * UI handler.
 */
public class DataReceiver implements Runnable {
	private final int testFrames = 200;
	
	private final int IR_ON = 4;
	private final int BATT_LEVEL = 5;
	
	private static final String TAG = "DataReceiver";
	private Context pContext;
	private Handler uiMsgHandler;
	private GrayScaleToBitmap g2c;

	public volatile boolean loop = true;
	
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	
	static {
        System.loadLibrary("usb-jni");
    }
	
	public DataReceiver(Context context, Handler handler, GrayScaleToBitmap g2c) {
		pContext = context;
		uiMsgHandler = handler;
		this.g2c = g2c;
	}
	
	/**
	 * run() must have set mUsbManager and mUsbDevice first. Below API 12 this returns -1.
	 */
	public int openUSBDevice() {
		int fileDescriptor = -1;
		
		// Version check
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			UsbDeviceConnection connection = mUsbManager.openDevice(mUsbDevice);
			
			UsbInterface intf = mUsbDevice.getInterface(0);  
			int numEndPoint = intf.getEndpointCount();
			for (int k = 0; k < numEndPoint; k++) {  
				intf.getEndpoint(k);  
			}
			
			fileDescriptor = connection.getFileDescriptor();
		}
		
		return fileDescriptor;
	}
	
	public void close() {
		// Setting loop to false ends GetMultipleFrames after its current read. The native close
		// runs only while a matching device is still attached.
		loop = false;
		if (getCalneLix(pContext) != null)
			jniUsbClose();
	}
	
	public void GetMultipleFrames() {
		int framesTaken, failures;
		int buffNum;
		
		framesTaken = 0;
		failures = 0;
		buffNum = 0;
		
		// init usb device
		// set frame buffer
		if (0 == initUsbDevice(2)) {
			try {
				// Pauses 200 ms after init before the first read. An interrupt just cuts the pause
				// short.
				Thread.sleep(200);
			} catch(Exception e) {
				
			}
			
			CalneLix.connected = true;
			CalneLix.pauseLock = false;
			
			while (loop) {
				// Each read fills the buffer set here. buffNum advances only after a good frame,
				// so a failed read refills the same slot.
				setFrameBuffer(CalneLix.guiBuffer[buffNum]);
				
				if (0 == readUsbDevice()) {
					framesTaken++;
					
					// This only counts the frame and signals the converter. Conversion runs on the
					// GrayScaleToBitmap thread.
					g2c.Gray2Color();
					
					// send msg to ui for IR and battery setting
					if (null != uiMsgHandler) {
						Message msg = uiMsgHandler.obtainMessage(CalneLix.IR_STATE);
						// Only the low four bits of frame byte IR_ON (4) are sent. BATT_LEVEL (5)
						// below is sent the same way.
						msg.arg1 = (CalneLix.guiBuffer[buffNum].get(IR_ON) & 0x0f);
						uiMsgHandler.sendMessage(msg);
						
						// This test runs only after a good frame. Once the attempts since the last
						// report reach 200 (e.g. 195 frames plus 5 failures), the battery level is
						// sent and both counts reset.
						if ((framesTaken + failures) >= testFrames) {
							msg = uiMsgHandler.obtainMessage(CalneLix.BATTERY_LEVEL);
							msg.arg1 = (CalneLix.guiBuffer[buffNum].get(BATT_LEVEL) & 0x0f);
							uiMsgHandler.sendMessage(msg);
							
							framesTaken = 0;
							failures = 0;
						}
					}
					
					buffNum++;
					// Cycles 0, 1, 2, 3, 0, matching the four guiBuffers.
					buffNum %= CalneLix.numBuffers;
				} else {
					failures++;
				}
			}
		} else {
			Log.i(TAG, "init usb failed2");
			
			if (null != uiMsgHandler)
				uiMsgHandler.sendEmptyMessage(CalneLix.USB_ERR);
		}
	}
	
	public void run() {
		// Below Lollipop, run() does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			mUsbManager = (UsbManager)pContext.getSystemService(Context.USB_SERVICE);
			
			UsbDevice device = getCalneLix(pContext);
			// Polls every 200 ms until permission is granted. The loop also ends when the device
			// is unplugged, because the lookup then returns null.
			while (null != device && !mUsbManager.hasPermission(device)) {
				device = getCalneLix(pContext);
				try {
					Thread.sleep(200);
				} catch(Exception e) {
					
				}
			}
			
			if (null != device) {
				mUsbDevice = device;
				GetMultipleFrames();
			}
		}
	}
	
	public static UsbDevice getCalneLix(Context context) {
		UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		
		// Returns the first attached device with this vendor and product ID, or null if there is
		// none.
		if (null != deviceList) {
			Iterator<UsbDevice> iterator = deviceList.values().iterator();
			UsbDevice device = null;
			
			while (iterator.hasNext()) {
				device = iterator.next();
				
				int vID = device.getVendorId();
				int pID = device.getProductId();
				
				if (vID == 0x403 && pID == 0x6010) { // found a match
					return device;
				}
			}
		}
		
		return null;
	}

	/**
	 * Native methods implemented by the 'usb-jni' native library.
	 */
	public native int initUsbDevice(int latencyTimer); // initialize the communications with the usb device
	private native void jniUsbClose(); // close the communications to the usb device
	
	public native int getFrameSize(); // returns frame size
	public native int getFrameWidth(); // returns frame width 
	public native int getFrameHeight(); // returns frame height
	
	private native int readUsbDevice(); // reads a frame into the current frame buffer, 0 on success
	private native void sendNewRequest();
	private native void setFrameBuffer(ByteBuffer frameBuff);
}
