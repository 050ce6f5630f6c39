/*
 * Checks how the live view reacts to touches and to turning the device: switching mode by label
 * and by swipe, blocking that switch while recording, and rebuilding the preview bitmaps and
 * moving the control panel after a rotation. Swipes go through LiveViewTest.swipe, and video mode
 * is read from whether the mute button is visible.
 */
package com.calnelix.ghosthunter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends LiveViewTest {
    private boolean videoMode() {
        return live.get().findViewById(R.id.muteMic).getVisibility() == View.VISIBLE;
    }

    @Test
    public void modeSwitchesByLabelAndLongSwipeButNotWhileRecording() {
        CalneLix activity = startLiveView();
        // A 150-pixel leftward swipe is ignored while a 250-pixel one switches to video, so the
        // length threshold lies between the two.
        swipe(300, 200, 150, 200); // too short
        assertTrue(!videoMode());
        swipe(300, 200, 50, 200);
        assertTrue(videoMode());
        swipe(300, 200, 50, 200); // leftwards again: stays
        assertTrue(videoMode());
        swipe(50, 200, 300, 200);
        assertTrue(!videoMode());
        activity.findViewById(R.id.videoTextView).performClick();
        assertTrue(videoMode());

        // Once recording, neither the photo label nor a rightward swipe leaves video mode:
        // startRecord stays true and the photo label stays hidden.
        activity.findViewById(R.id.recordButton).performClick();
        activity.findViewById(R.id.photoTextView).performClick();
        swipe(50, 200, 300, 200);
        assertTrue(CalneLix.startRecord);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.photoTextView).getVisibility());
    }

    @Test
    public void rotationRebuildsPreviewAndMovesControls() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before launch so the activity finds it and registers a
        // listener, which closeLiveView later checks is removed.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CalneLix activity = startLiveView();

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // With the display set to rotation 90, an event with gravity along x (9.8, 0, 0) is what
        // the activity reacts to.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9.8f, 0, 0}).setTimestamp(1).build());

        // The rebuilt slots are landscape, 512 by 408, the portrait 408 by 512 turned.
        assertEquals(512, CalneLix.showPreview[0].getWidth());
        assertEquals(408, CalneLix.showPreview[0].getHeight());
        // Surface.ROTATION_90 is 1, the unturned mapping in frameShownIn.
        idleUntilEachFrameIn(CalneLix.showPreview, Surface.ROTATION_90);
        RelativeLayout.LayoutParams panel = (RelativeLayout.LayoutParams)
                activity.findViewById(R.id.controlPanel).getLayoutParams();
        // In rotation 90 the control panel moves to the right edge with a width of 120.
        assertEquals(RelativeLayout.TRUE, panel.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(120, panel.width);
        // In rotation 90 a downward swipe does what a leftward swipe does in rotation 0.
        swipe(200, 50, 200, 300); // downwards switches to video in rotation 90
        assertTrue(videoMode());
    }
}
