/*
 * Checks how the app starts and stops around the camera: the launcher path with and without it,
 * waiting for the USB permission, unplugging during recording, resuming after the camera went
 * away, and a failing USB start. Screens are followed through the intents each one starts, and the
 * recorder and worker threads are inspected by reflection.
 */
package com.calnelix.ghosthunter;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;

import com.calnelix.stubs.Camera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends LiveViewTest {
    @Test
    public void launcherWithCameraShowsEachFrameConvertedAndDrawn() {
        CalneLix activity = startLiveView();
        assertTrue(activity.getIntent().getBooleanExtra("started", false));

        idleUntilEachFrameIn(CalneLix.showPreview, 0);
        int posted = preview().getPostCount();
        // Waits for further posts and for the private currentIndex to leave 0, then checks the
        // last post against PreviewRenderer's fit: scale = min(320/408, 470/512) ≈ 0.784, so the
        // 408 x 512 bitmap becomes 320 wide and (int)(512 x 0.784) = 401 high, centred at left 0
        // and top (470 - 401) / 2 = 34.
        idleUntil(() -> preview().getPostCount() > posted + 5
                && (int) ReflectionHelpers.getField(activity, "currentIndex") != 0);
        // scaled to fit the 320 x 470 surface, centred
        assertTrue(shadowOf(preview().getLastPosted()).getDescription()
                .endsWith("Bitmap (408 x 512) at (0,34) with height=401 and width=320"));
    }

    @Test
    public void liveViewWaitsForUsbPermission() throws Exception {
        // Plugging in again replaces the device, now without permission; SplashScreen asks for the
        // permission and still starts the live view.
        camera = Camera.plugIn(app, false);
        live = Robolectric.buildActivity(CalneLix.class, launch()).setup();
        // Half a second with no post shows that nothing is drawn before the permission; the second
        // plugIn grants it, and frames then arrive.
        Thread.sleep(500);
        assertEquals(0, preview().getPostCount());
        camera = Camera.plugIn(app, true);
        idleUntil(() -> preview().getPostCount() > 0);
    }

    @Test
    public void withoutCameraWaitsUntilItIsAttached() {
        Camera.pullOut(app, camera);
        Intent next = launch();
        // Without the camera, the splash goes to WaitingForConnection, which starts nothing until
        // an attach broadcast.
        assertEquals(WaitingForConnection.class.getName(), next.getComponent().getClassName());
        ActivityController<WaitingForConnection> waiting =
                Robolectric.buildActivity(WaitingForConnection.class, next).setup();
        idleUntil(() -> true);
        assertNull(shadowOf(waiting.get()).getNextStartedActivity());

        Camera.plugIn(app, true);
        // The broadcast reaches the receiver that WaitingForConnection registered in onResume; the
        // camera is found now, so it starts the live view and finishes.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idleUntil(() -> true);
        assertTrue(waiting.get().isFinishing());
        CalneLix activity = goLive(shadowOf(waiting.get()).getNextStartedActivity());
        assertTrue(activity.getIntent().getBooleanExtra("started", false));
        // Closed here because closeLiveView only handles the live view.
        waiting.close();
    }

    @Test
    public void unpluggingWhileRecordingStopsAllAndWaitsForCamera() throws Exception {
        CalneLix activity = startLiveView();
        activity.findViewById(R.id.videoTextView).performClick();
        activity.findViewById(R.id.recordButton).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "vr"), "mMediaRecorder");
        // Pulled out before the detach broadcast, in the same order as a real unplug.
        Camera.pullOut(app, camera);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idleUntil(() -> true);

        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(CalneLix.startRecord);
        assertTrue(WaitingForConnection.started);
        assertEquals(WaitingForConnection.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Checked while the activity is only finishing, before it is closed; closeLiveView checks
        // the workers again afterwards.
        assertWorkersStopped(activity);
    }

    @Test
    public void resumedWithoutCameraGoesBackToSplash() {
        CalneLix activity = startLiveView();
        activity.findViewById(R.id.videoTextView).performClick();
        activity.findViewById(R.id.recordButton).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "vr"), "mMediaRecorder");
        live.pause();
        // Pulled out while paused and with no broadcast, so only the resume can notice; the
        // activity then goes back to SplashScreen rather than WaitingForConnection.
        Camera.pullOut(app, camera);
        live.resume();
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(CalneLix.startRecord);
        assertEquals(SplashScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbInitErrorShowsToastAndAppGoesOn() {
        // A frames path that does not exist makes the USB start fail; the intent below skips the
        // splash but carries the started extra, and closeLiveView restores the real path.
        System.setProperty("calnelix.frames", "/nonexistent/frames.raw");
        // onResume stops and joins the converter, which no frame will ever wake
        live = Robolectric.buildActivity(CalneLix.class,
                new Intent(app, CalneLix.class).putExtra("started", true)).setup();
        idleUntil(() -> "USB init error!".equals(ShadowToast.getTextOfLatestToast()));
        // Pausing and resuming after the error leaves the activity running.
        live.pause().resume();
        assertFalse(live.get().isFinishing());
    }
}
