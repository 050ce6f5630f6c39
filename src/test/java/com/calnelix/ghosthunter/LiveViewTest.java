/*
 * Base of the live-view tests. Before each test it empties the output directory and plugs in the
 * camera with the USB permission granted; after each test it closes the live view, then checks
 * that the three worker threads have ended and that no sensor listener is left. Tests start the
 * app through SplashScreen (launch, startLiveView, goLive) and drive the main looper with
 * idleUntil while the workers run on their own threads. Frames are checked by comparing bitmaps
 * with the raw file named by the calnelix.frames system property.
 */
package com.calnelix.ghosthunter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.MotionEvent;

import com.calnelix.stubs.Camera;
import com.calnelix.stubs.ShadowPreviewSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, with the stand-in camera plugged in, and stops its workers after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveViewTest {
    /**
     * This is read once, when the class loads, and closeLiveView writes it back after every test
     * because a test may point the property at a missing file; the property must be set for that
     * restore and for the frame checks.
     */
    static final String FRAMES = System.getProperty("calnelix.frames");
    /**
     * The frames file's bytes, loaded by frameShownIn on first use and kept for all later tests in
     * the same JVM.
     */
    private static byte[] frames;

    Application app;
    UsbDevice camera;
    /**
     * Set by goLive or by a test itself; closeLiveView tears it down only when it is not null.
     */
    ActivityController<CalneLix> live;

    @Before
    public void plugInCamera() {
        app = RuntimeEnvironment.getApplication();
        // OUTPUT_DIR was fixed when the first test loaded CalneLix: the DCIM folder a phone has
        CalneLix.OUTPUT_DIR.getParentFile().mkdirs();
        // Files go first because File.delete fails on a non-empty directory; when OUTPUT_DIR is a
        // plain file, listFiles gives null, the loop is skipped and the delete below removes the
        // file.
        File[] media = CalneLix.OUTPUT_DIR.listFiles();
        for (int i = 0; media != null && i < media.length; i++) {
            media[i].delete();
        }
        CalneLix.OUTPUT_DIR.delete();
        // Permission granted by default; a test can pull the camera out, or plug it in again
        // without permission.
        camera = Camera.plugIn(app, true);
    }

    @After
    public void closeLiveView() throws Exception {
        System.setProperty("calnelix.frames", FRAMES);
        if (live != null) {
            // close takes the activity through the rest of its lifecycle to destroy, after which
            // its workers and its sensor listener must be gone.
            live.close();
            assertWorkersStopped(live.get());
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            assertTrue("sensor listener left on", shadowOf(sensors).getListeners().isEmpty());
        }
    }

    static void assertWorkersStopped(CalneLix activity) throws InterruptedException {
        for (String worker : new String[] {"thVP", "thGC", "thPR"}) {
            Thread thread = ReflectionHelpers.getField(activity, worker);
            // Each worker gets up to 5 seconds to end; a thread still alive fails the test with
            // that field's name.
            thread.join(5000);
            assertTrue(worker + " still runs", !thread.isAlive());
        }
    }

    /** Launches SplashScreen and returns the screen it goes on to. */
    Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // One second of main-looper time runs the splash's delayed step (SPLASH_TIME is 1000 ms),
        // which starts the next screen and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    CalneLix startLiveView() {
        return goLive(launch());
    }

    CalneLix goLive(Intent intent) {
        assertEquals(CalneLix.class.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the activity; the wait below then lasts until the
        // first frame has been posted to the surface.
        live = Robolectric.buildActivity(CalneLix.class, intent).setup();
        idleUntil(() -> preview().getPostCount() > 0);
        return live.get();
    }

    ShadowPreviewSurface.PreviewHolder preview() {
        // The holder is the shadow PreviewHolder, which records what is posted to it; the cast
        // fails if the activity's holder is of any other type.
        return (ShadowPreviewSurface.PreviewHolder) live.get().surfaceHolder;
    }

    static void idleUntil(BooleanSupplier condition) {
        // Polls every 20 ms, running pending main-looper work each time, and fails after 10
        // seconds; real time has to pass because the workers run on their own threads. The last
        // idle runs whatever the final poll left queued.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void swipe(float fromX, float fromY, float toX, float toY) {
        // Only a down and an up event, 100 ms apart, with no move in between; distance and
        // direction come from the two points alone.
        live.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        live.get().dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Waits until each frame of the frames file stands converted in one of the slots. */
    static void idleUntilEachFrameIn(Bitmap[] slots, int rotation) {
        // Indices are gathered over many polls because the converter overwrites the slots as new
        // frames come in. A slot that matches no frame adds -1, which is ignored. The wait ends
        // once frames 0 and 1 have both been seen, so the frames file must hold at least two
        // frames.
        Set<Integer> shown = new HashSet<>();
        idleUntil(() -> {
            for (Bitmap slot : slots) {
                shown.add(frameShownIn(slot, rotation));
            }
            return shown.contains(0) && shown.contains(1);
        });
    }

    /**
     * Which frame of the frames file the bitmap shows, converted for the display rotation as the
     * camera's converter must (cropped by 64 and 36, turned), or -1.
     */
    static int frameShownIn(Bitmap bitmap, int rotation) {
        try {
            if (frames == null) {
                frames = Files.readAllBytes(Paths.get(FRAMES));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each frame is 640 x 480 one-byte gray values, row by row, so the frame count is the file
        // length divided by 307200; a partial frame at the end is not checked.
        for (int frame = 0; frame < frames.length / (640 * 480); frame++) {
            // The pixel loops stop at the first mismatch, and the first frame that matches
            // everywhere is returned.
            boolean same = true;
            for (int y = 0; y < height && same; y++) {
                for (int x = 0; x < width && same; x++) {
                    // in holds the cropped source column and row for bitmap pixel (x, y). Rotation
                    // 1 copies it unturned, and rotations 3 and 2 are the other two turns.
                    // Rotation 0 maps (x, y) to column y and row width-1-x, so in a 408 x 512
                    // bitmap, pixel (0, 0) reads cropped column 0, row 407, which is source column
                    // 64, row 443.
                    int[] in = rotation == 1 ? new int[] {x, y}
                            : rotation == 3 ? new int[] {width - 1 - x, height - 1 - y}
                            : rotation == 2 ? new int[] {height - 1 - y, x}
                            : new int[] {y, width - 1 - x};
                    // The & 0xff reads the byte as 0 to 255, and multiplying by 0x010101 copies it
                    // into red, green and blue; for example, 0x80 must appear as the opaque pixel
                    // 0xff808080.
                    int gray = frames[frame * 640 * 480 + (36 + in[1]) * 640 + 64 + in[0]] & 0xff;
                    same = pixels[y * width + x] == (0xff000000 | gray * 0x010101);
                }
            }
            if (same) {
                return frame;
            }
        }
        return -1;
    }
}
