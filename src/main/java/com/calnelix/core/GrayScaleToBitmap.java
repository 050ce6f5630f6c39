package com.calnelix.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnelix.ghosthunter.CalneLix;

import java.nio.ByteBuffer;

/**
 * Turns each grayscale guiBuffer slot into a preview bitmap, plus a record bitmap while recording.
 * It then renders and posts UPDATE_IMAGE with the slot number.
 */
public class GrayScaleToBitmap implements Runnable {
	public boolean loop;
	public boolean startRecord;
	
	private final String TAG = "GrayScaleToBitmap";
	
	private Handler uiMsg;
	private CalneLix parent;
	
	private int currBuffNum;
	private int currBuffLength;
	
	private int xOffset;
	private int yOffset;
	
	private int width;
	private int height;
	private int inputWidth;
	private int inputHeight;
	
	private int recordWidth;
	private int recordHeight;
	
	private long previewBitmapPixels;
	private long recordBitmapPixels;
	
	static {
		System.loadLibrary("usb-jni");
	}
	
	public GrayScaleToBitmap(CalneLix parent, Handler uiHandler) {
		currBuffNum = 0;
		currBuffLength = 0;
		
		this.parent = parent;
		
		uiMsg = uiHandler;
		
		// Field initializers run before this body, so numOfThreads and both arrays are already set
		// here even though they are declared further down.
		for (int i = 0; i < numOfThreads; i++) {
			previewConversion[i] = new GrayToColorConversion(false, i);
			previewConversion[i].setPriority(Thread.MAX_PRIORITY - 1);
			
			recordConversion[i] = new GrayToColorConversion(true, i);
			recordConversion[i].setPriority(Thread.MAX_PRIORITY - 1);
		}
	}
	
	public void init() {
		// Offsets passed to native convert
		xOffset = CalneLix.xOffset;
		yOffset = CalneLix.yOffset;
		
		inputWidth = CalneLix.screenWidth;
		inputHeight = CalneLix.screenHeight;
		
		width = CalneLix.showPreview[0].getWidth();
		height = CalneLix.showPreview[0].getHeight();
		
		// Each of the four slots is locked once so the native side allocates its pixel array once,
		// ahead of any conversion.
		for (int i = 0; i < CalneLix.numBuffers; i++) {
			Log.i(TAG, "Initializing bitmap pixels " + i);
			previewBitmapPixels = lockBitmap(CalneLix.showPreview[i]); // allocates pixel array
			initBitmap(previewBitmapPixels, width * height);
			unlockBitmap(CalneLix.showPreview[i]);
		}
		
		loop = true;
	}
	
	public void initRecord() {
		for (int i = 0; i < CalneLix.numBuffers; i++) {
			recordBitmapPixels = lockBitmap(CalneLix.recordImage[i]); // allocates pixel array to save cpu for record
			initBitmap(recordBitmapPixels, width * height);
			unlockBitmap(CalneLix.recordImage[i]);
		}
		
		recordWidth = CalneLix.recordImage[0].getWidth();
		recordHeight = CalneLix.recordImage[0].getHeight();
	}
	
	private final int numOfThreads = 2;
	private GrayToColorConversion[] previewConversion = new GrayToColorConversion[numOfThreads];
	private GrayToColorConversion[] recordConversion = new GrayToColorConversion[numOfThreads];
	
	private Object token = new Object();
	
	private void Convert() {
		startRecord = false;

		// Both bitmaps stay locked while converting. They are unlocked only after both
		// conversions.
		ConvertPreview();
		
		if (CalneLix.startRecord) {
			startRecord = true;
			ConvertRecord();
		}
		
		unlockPreview();
		
		if (startRecord) {
			unlockRecord();
		}
	}
	
	private void ConvertPreview() {
		previewBitmapPixels = lockBitmap(CalneLix.showPreview[currBuffNum]);
		
		// Calling run() directly converts the two halves one after the other on this thread.
		for (int i = 0; i < numOfThreads; i++) {
			previewConversion[i].run();
		}
	}
	
	private void ConvertRecord() {
		recordBitmapPixels = lockBitmap(CalneLix.recordImage[currBuffNum]);
		
		for (int i = 0; i < numOfThreads; i++) {
			recordConversion[i].run();
		}
	}
	
	private void unlockPreview() {
		// wait for buffer processing
		for (int i = 0; i < numOfThreads; i++) {
			try {
				previewConversion[i].join();
			} catch (InterruptedException e) {
			}
		}
		
		unlockBitmap(CalneLix.showPreview[currBuffNum]);
	}
	
	private void unlockRecord() {
		// wait for buffer processing
		for (int i = 0; i < numOfThreads; i++) {
			try {
				recordConversion[i].join();
			} catch (InterruptedException e) {
			}
		}
		
		unlockBitmap(CalneLix.recordImage[currBuffNum]);
	}
	
	public void Gray2Color() {
		// currBuffLength counts waiting frames, at most 4. When it is full, currBuffNum skips
		// ahead one slot, and the oldest unconverted frame is dropped. The token guards both, and
		// run() holds it until a slot is converted and passed, so no skip lands mid-conversion.
		synchronized(token) {
			if (currBuffLength >= CalneLix.numBuffers)
				currBuffNum = (currBuffNum + 1) % CalneLix.numBuffers;
			else {
				currBuffLength++;
				
				// Notifies only on the 0 to 1 step, since run() waits only when the count is 0.
				if (currBuffLength == 1) {
					token.notify();
				}
			}
		}
	}
	
	public void run() {
		while(loop) {
			// wait for data; stop() wakes the wait too, and then no frame is converted or counted
			synchronized(token) {
				if (currBuffLength == 0 && loop) {
					try {
						token.wait();
					} catch (InterruptedException e) {
					}
				}
				if (!loop)
					break;
				
				Convert();
				
				// render images
				if (!CalneLix.pauseLock && parent.pr != null)
					parent.pr.render(currBuffNum);
				
				Message msg = uiMsg.obtainMessage(CalneLix.UPDATE_IMAGE); //update picture
				msg.arg1 = currBuffNum; // message buffer number
				uiMsg.sendMessage(msg);
				
				// increment buffer
				currBuffNum++;
				currBuffNum %= CalneLix.numBuffers;
				
				currBuffLength--;
			}
    	}
	}
	
	public void stop() {
		synchronized(token) {
			loop = false;
			token.notify();
		}
	}
	
	public native void initBitmap(long outBitmapPixels, int size); // to reduce processing time, we make the pixel array only once
	
	public native void convert(long outBitmapPixels, ByteBuffer guiBuffer, int xOffset, int yOffset, int inputWidth, int inputHeight, int outputWidth, int outputHeight, int orientation, float percentage, float fragment);
	
	public native long lockBitmap(Bitmap outputBitmap);
	
	public native void unlockBitmap(Bitmap outputBitmap);
	
	private class GrayToColorConversion extends Thread {
		private boolean record;
		
		private float percentage;
		private float fragment;
		
		public GrayToColorConversion(boolean record, int inNum) {
			super();
			/* each conversion covers half of the image, starting at inNum / 2 */
			
			this.record = record;
			
			// percentage 0.5 with fragment 0 or 0.5 splits the image: thread 0 covers the first
			// half and thread 1 the second.
			percentage = 0.5f; // all are the same percentage
			
			if (inNum == 0)
				fragment = 0;
			else
				fragment = (float)inNum / 2;
		}
		
        public void run() {
        	if (record)
        		convert(recordBitmapPixels, CalneLix.guiBuffer[currBuffNum], xOffset, yOffset, inputWidth, inputHeight, recordWidth, recordHeight, CalneLix.recordOrientation, percentage, fragment);
        	else
        		convert(previewBitmapPixels, CalneLix.guiBuffer[currBuffNum], xOffset, yOffset, inputWidth, inputHeight, width, height, CalneLix.orientation, percentage, fragment);
        }
	}
}
