package com.calnelix.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.calnelix.ghosthunter.CalneLix;
import com.calnelix.ghosthunter.R;
import com.calnelix.ghosthunter.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, the README's start command (not one of the tests): the
 * stand-in camera is plugged in with the USB permission granted, the launcher SplashScreen is
 * launched and the app goes on; after a few seconds of live view it prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private static final int SECONDS = 5;

    @Test
    public void launch() throws Exception {
        Camera.plugIn(RuntimeEnvironment.getApplication(), true);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();

        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ActivityController<? extends Activity> live = null;
        for (int i = 0; i < SECONDS * 10; i++) {
            shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                System.out.println(screen.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
                live = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                screen = live.get();
            }
            Thread.sleep(100);
        }

        System.out.println("On screen: " + screen.getClass().getSimpleName());
        if (screen instanceof CalneLix) {
            ShadowPreviewSurface.PreviewHolder holder =
                    (ShadowPreviewSurface.PreviewHolder) ((CalneLix) screen).surfaceHolder;
            int activeColor = screen.getResources().getColor(R.color.mode_active, null);
            boolean photoMode = ((android.widget.TextView) screen.findViewById(R.id.photoTextView))
                    .getCurrentTextColor() == activeColor;
            System.out.println("Mode: " + (photoMode ? "PHOTO" : "VIDEO"));
            System.out.println("Frames shown on the preview: " + holder.getPostCount());
        }
        if (live != null) {
            live.pause().stop().destroy();
        }
    }
}
