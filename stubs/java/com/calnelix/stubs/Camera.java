/*
 * Adds a fixed USB device with one bulk-in endpoint to Robolectric's UsbManager, with or without
 * permission, and removes it; plugging in again updates the entry.
 */
package com.calnelix.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the stand-in camera (stubs/jni/usb_camera.c): plugs the USB camera
 * (vendor 0x0403, product 0x6010, one interface) into Robolectric's UsbManager and pulls it out.
 */
public class Camera {
    public static UsbDevice plugIn(Context context, boolean permissionGranted) {
        UsbInterface frames = new UsbInterface(0, 0, "frames", 0xff, 0, 0);
        frames.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {frames});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x403, 0x6010, 0, 0, 0,
                "CalneLix", "night-vision camera", "1.0", new UsbConfiguration[] {configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permissionGranted);
        return device;
    }

    public static void pullOut(Context context, UsbDevice device) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
