/*
 * Checks photo and video capture through the live view's buttons, with Robolectric shadows
 * standing for the shutter sound, MediaRecorder and bitmaps. Each test starts from an empty output
 * directory (see LiveViewTest.plugInCamera), taps the controls, then reads back what was written
 * to disk, the recorder's settings through its shadow, and the state of the views. Saved images
 * and recorded frames are matched against the frames file with frameShownIn.
 */
package com.calnelix.ghosthunter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends LiveViewTest {
    private ImageView thumbnail() {
        return live.get().findViewById(R.id.thumbnailImage);
    }

    /**
     * The thumbnail's drawable must be a BitmapDrawable; Robolectric's shadow bitmap keeps a
     * description of how the bitmap was made, so a test can tell which file it was decoded from
     * without comparing pixels.
     */
    private String thumbnailDescription() {
        return shadowOf(((BitmapDrawable) thumbnail().getDrawable()).getBitmap()).getDescription();
    }

    /**
     * Taps record and then reads the recorder through the private fields vr and mMediaRecorder,
     * wrapping it in its Robolectric shadow so its state and settings can be checked.
     */
    private ShadowMediaRecorder startRecording(CalneLix activity) {
        activity.findViewById(R.id.recordButton).performClick();
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "vr"), "mMediaRecorder"));
    }

    @Test
    public void photoSavesCurrentPreviewAsPngAndShowsItsThumbnail() throws Exception {
        CalneLix activity = startLiveView();
        // Nothing to show yet, because plugInCamera emptied the output directory.
        assertNull(thumbnail().getDrawable());
        activity.findViewById(R.id.recordButton).performClick();

        // The live view starts in photo mode, so this one tap plays the shutter once and writes
        // exactly one PNG.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        File[] files = CalneLix.OUTPUT_DIR.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        // The PNG is read back with the JVM's ImageIO and rebuilt as an ARGB_8888 Bitmap, so
        // frameShownIn can check pixel by pixel that it holds a frame converted for rotation 0.
        BufferedImage png = ImageIO.read(files[0]);
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        assertTrue(frameShownIn(Bitmap.createBitmap(pixels, png.getWidth(), png.getHeight(),
                Bitmap.Config.ARGB_8888), 0) >= 0);
        // startsWith, because the shadow's description begins with the decoded file and more text
        // may follow it.
        assertTrue(thumbnailDescription().startsWith("Bitmap for file:" + files[0].getPath()));
    }

    @Test
    public void thumbnailShowsNewestFileAtStart() throws Exception {
        CalneLix.OUTPUT_DIR.mkdir();
        File older = new File(CalneLix.OUTPUT_DIR, "older.png");
        File newer = new File(CalneLix.OUTPUT_DIR, "newer.png");
        for (File file : new File[] {older, newer}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Setting this to 1,000,000 ms after the epoch puts it well before newer's write time, so
        // LoadMedia's newest-first sort picks newer for the thumbnail at start.
        older.setLastModified(1000000);
        startLiveView();
        assertTrue(thumbnailDescription().startsWith("Bitmap for file:" + newer.getPath()));
    }

    @Test
    public void videoRecordsFramesWithTimerAndStopsOnSecondTap() throws Exception {
        CalneLix activity = startLiveView();
        // The video label switches to video mode first, so the record tap starts the MediaRecorder
        // instead of taking a photo.
        activity.findViewById(R.id.videoTextView).performClick();
        ShadowMediaRecorder recorder = startRecording(activity);

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(25, recorder.getVideoFrameRate());
        // 408 wide by 512 high is the portrait size of the converted preview, the layout
        // frameShownIn expects for rotation 0.
        assertEquals(408, recorder.getVideoWidth());
        assertEquals(512, recorder.getVideoHeight());
        // While recording, the photo label is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.photoTextView).getVisibility());
        idleUntil(() -> activity.findViewById(R.id.recordingIndicator).getVisibility() == View.VISIBLE);
        idleUntilEachFrameIn(CalneLix.recordImage, 0);
        TextView timer = activity.findViewById(R.id.recordTimer);
        idleUntil(() -> timer.getText().toString().equals("00:00:01"));
        // Waits for the private recordButtonLock flag to clear before the second tap.
        idleUntil(() -> !(boolean) ReflectionHelpers.getField(activity, "recordButtonLock"));

        activity.findViewById(R.id.recordButton).performClick();
        // With a condition that is already true, idleUntil just runs the main looper's pending
        // work once, so the stop's view updates are done before the checks.
        idleUntil(() -> true);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("00:00:00", timer.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photoTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordingIndicator).getVisibility());
    }

    @Test
    public void videoWithoutUsableFolderKeepsLiveViewRunning() throws Exception {
        // A plain file at OUTPUT_DIR leaves no usable directory for the recording; the next test's
        // plugInCamera deletes it again.
        assertTrue(CalneLix.OUTPUT_DIR.createNewFile()); // a file where the folder should be
        CalneLix activity = startLiveView();
        activity.findViewById(R.id.videoTextView).performClick();
        activity.findViewById(R.id.recordButton).performClick();
        int posted = preview().getPostCount();
        // More than five further posts after the tap show that the renderer kept drawing;
        // idleUntil fails after 10 seconds otherwise.
        idleUntil(() -> preview().getPostCount() > posted + 5);
    }

    @Test
    public void micMutesOnlyInVideoModeAndMutedRecordingHasNoAudio() {
        CalneLix activity = startLiveView();
        View mute = activity.findViewById(R.id.muteMic);
        // In photo mode the tap leaves micMute false.
        mute.performClick();
        assertTrue(!CalneLix.micMute);

        activity.findViewById(R.id.videoTextView).performClick();
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        assertTrue(CalneLix.micMute);
        ShadowMediaRecorder recorder = startRecording(activity);
        // A muted recording gets an audio source other than MIC.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // A tap during recording leaves micMute as it was.
        mute.performClick();
        assertTrue(CalneLix.micMute);
    }
}
