/*
 * Runs the main camera screen for a USB-attached device. It starts three worker threads: a
 * DataReceiver reading raw frames, a GrayScaleToBitmap filling the static bitmap pools, and a
 * PreviewRenderer. It then lets the user take photos or record video into a VideoRecorder. The
 * workers and timer threads report back through uiHandler messages on the main looper, and they
 * share state with this activity through the static flags pauseLock, startRecord and connected and
 * the static buffer arrays. Each change of display rotation rebuilds the preview bitmaps, restarts
 * the converter thread and re-lays out the overlay controls. A USB detach or a missing device
 * tears the pipeline down and moves to another screen.
 */
package com.calnelix.ghosthunter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelix.com.calnelix.mediautils.LoadMedia;
import com.calnelix.com.calnelix.mediautils.SaveImage;
import com.calnelix.com.calnelix.mediautils.VideoRecorder;
import com.calnelix.core.DataReceiver;
import com.calnelix.core.GrayScaleToBitmap;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity needs the boolean extra "started" set to true and the device present at creation.
 * Otherwise onCreate hands over to the splash screen before any view or worker is set up.
 */
public class CalneLix extends Activity {


    /**
     * Values for msg.what that uiHandler switches on; together with UPDATE_IMAGE and USB_ERR they
     * must stay distinct from one another.
     */
    public static final int BATTERY_LEVEL = 1003;
    public static final int IR_STATE = 1004;
    public static final int UPDATE_TIMER = 1005;
    public static final int UPDATE_RECORDING_INDICATOR = 1006;
    /**
     * The only two values currentMode takes; changeMode flips between them.
     */
    private static final int PHOTO_MODE = 0;
    private static final int VIDEO_MODE = 1;
    /**
     * Minimum travel, in the pixel coordinates MotionEvent reports, for a touch to count as a
     * mode-switch swipe.
     */
    private static final int MIN_SWIPE_DISTANCE = 200;
    private static final String TAG = "CalneLix";

    public static final int UPDATE_IMAGE = 1001;
    public static final int USB_ERR = 1002;
    /**
     * number of buffers in the image buffer pool
     */
    public static final int numBuffers = 4;
    /**
     * Read from the launching intent; when false, onCreate goes straight to the splash screen.
     */
    private boolean started;
    /**
     * Raised in onPause, on USB detach, during resetRotation and around the photo flash, and
     * cleared again in startVP, onResume and at the end of those steps. It is static, so any class
     * can read it without a reference to this activity.
     */
    public static boolean pauseLock = true;
    /**
     * True from just before vr.startRecord until just before vr.stopRecord. updateImage draws into
     * the encoder only while it is set, and changeMode and MuteMic do nothing while it is set.
     */
    public static boolean startRecord = false;
    /**
     * This class only ever clears the flag (on detach and in onResume when the device is missing),
     * and a new recording starts only while it is true.
     */
    public static boolean connected = false;
    /**
     * the raw image buffer pool
     */
    public static final ByteBuffer[] guiBuffer = new ByteBuffer[numBuffers];
    /**
     * the image buffer pool, gray scale images will be converted into bitmaps
     */
    public static final Bitmap[] showPreview = new Bitmap[numBuffers];
    /**
     * image recording buffer pool, gray scale images will be converted into
     * bitmaps
     */
    public static final Bitmap[] recordImage = new Bitmap[numBuffers];
    /**
     * Rotation captured when a recording starts. It fixes the recordImage and encoder dimensions
     * for the whole clip, because resetRotation rebuilds only showPreview.
     */
    public static int recordOrientation = 0;
    /**
     * indicate the current system orientation
     */
    public static int orientation;
    /**
     * Display density factor; every layout size below is a dp value multiplied by it, e.g. 120 dp
     * at density 2.0 becomes 240 px.
     */
    public static float dp;
    /**
     * Reset to false in each onCreate and toggled only by MuteMic.
     */
    public static boolean micMute = false;
    /**
     * Pixel count of one raw frame, used as the byte size of each guiBuffer; screenWidth and
     * screenHeight are the frame's size, not the display's.
     */
    public static int screenSize = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * xOffset and yOffset are the offsets indicating the effective region
     * in the image buffer pool
     */
    public static final int xOffset = 64;
    /**
     * Each offset is trimmed from both sides, so the visible region is frame width minus 128 by
     * frame height minus 72; a 640x480 frame, for example, leaves 512x408.
     */
    public static final int yOffset = 36;
    /**
     * Directory named calnelix inside the shared DCIM folder.
     */
    public static final File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM)
            + "/calnelix");
    /**
     * the DataReceiver drives a thread fetching raw data to the frame buffer
     */
    private DataReceiver vp;
    /**
     * Created together with vp in startVP, stopped and rebuilt on each rotation, and nulled by
     * cleanUp.
     */
    private GrayScaleToBitmap g2c;
    public PreviewRenderer pr;
    /**
     * Exists only from a recording start until cleanUp, or until a start attempt fails because the
     * device is not connected.
     */
    private VideoRecorder vr;
    private RelativeLayout mControlPanel;
    private ImageView mRecordButton;
    private TextView mPhotoTextView;
    private TextView mVideoTextView;
    private TextView mRecordTimer;
    private ImageView mIrIndicator;
    private ImageView mBatteryLevel;
    private ImageView mRecordingIndicator;
    /**
     * Both timers are created anew for each recording, since a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private Timer videoRecordTimer;
    private Timer recordingIndicatorTimer;
    /**
     * Seconds recorded so far; incremented on the timer thread and turned into text on the UI
     * thread by parseTimerCounter.
     */
    private int videoRecordCounter;
    private ImageView mMuteMic;

    public SurfaceView sv;
    public SurfaceHolder surfaceHolder;
    /**
     * Valid only between the lock call and unlockCanvasAndPost inside updateImage.
     */
    private Canvas mRecordCanvas;
    private int currentMode;
    /**
     * Buffer index from the latest UPDATE_IMAGE message; a photo capture saves the showPreview
     * bitmap at this index.
     */
    private int currentIndex;
    /**
     * Set at the start of each video-button press and cleared by a Timer one second later, so a
     * quick double tap cannot start and stop a recording back to back. It is cleared at once when
     * the start fails.
     */
    private boolean recordButtonLock = false;
    /**
     * Flipped every 500 ms on the indicator timer thread; updateRecordingIndicator applies it on
     * the UI thread.
     */
    private boolean recordingIndicatorVisible = false;
    private ImageView mThumbnailImage;
    private Typeface robotoRegularTypeFace;
    private Display display;
    private WindowManager mWindowManager;
    /**
     * Touch-down and touch-up positions for swipes; the x pair is used in rotations 0 and 180 and
     * the y pair in 90 and 270.
     */
    private float x1, x2, y1, y2;

    /**
     * Set to null whenever it is not registered, so onPause only unregisters a receiver that
     * onResume registered.
     */
    private BroadcastReceiver mUsbReceiver;

    /**
     * Handles of the three worker threads; thGC is replaced each time resetRotation restarts the
     * converter.
     */
    private Thread thVP, thGC, thPR;
    private OrientationEventListener orientationEventListener;
    private MediaActionSound shutterSound;
    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
     * posts. The timers go through it instead of touching views directly.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // arg1 carries the index into the buffer pools of the frame just produced.
                case UPDATE_IMAGE:
                    updateImage(msg.arg1);
                    break;
                case USB_ERR:
                    Toast.makeText(getApplicationContext(), "USB init error!", Toast.LENGTH_LONG).show();
                    break;
                case IR_STATE:
                    break;
                case BATTERY_LEVEL:
                    break;
                case UPDATE_TIMER:
                    updateTimer();
                    break;
                case UPDATE_RECORDING_INDICATOR:
                    updateRecordingIndicator();
                    break;
                default:
                    Log.i(TAG, "unknown message");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        started = this.getIntent().getBooleanExtra("started", false);

        // getCalneLix yields the attached UsbDevice or null. Either a missing "started" flag or a
        // missing device leaves for the splash screen and skips all setup below.
        if (!started || DataReceiver.getCalneLix(this) == null) {
            changeToSplashScreen();
        } else {

            // One typeface loaded from assets and shared by the photo, video and timer text views.
            robotoRegularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            currentMode = PHOTO_MODE;
            micMute = false;
            mWindowManager = getWindowManager();
            display = mWindowManager.getDefaultDisplay();
            dp = getResources().getDisplayMetrics().density;

            // follow the sensor in all four rotations
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            // Rotations switch with a crossfade rather than the default rotate animation.
            setRotationAnimation();

            // setThreadPriority(int) applies to the calling thread, here the UI thread; -20 is the
            // highest Linux scheduling priority.
            android.os.Process.setThreadPriority(-20);
            //init GUI

            setContentView(R.layout.main);

            //get surface view and bind to surface holder
            sv = (SurfaceView) findViewById(R.id.vPreview);
            // The holder is also used by the photo capture to paint the black shutter flash.
            surfaceHolder = sv.getHolder();

            mControlPanel = (RelativeLayout) findViewById(R.id.controlPanel);
            mRecordButton = (ImageView) findViewById(R.id.recordButton);
            mRecordButton.setOnClickListener(new RecordButtonOnClickListener());
            mPhotoTextView = (TextView) findViewById(R.id.photoTextView);
            mPhotoTextView.setOnClickListener(new SwapPhotoVideoMode());
            mPhotoTextView.setTypeface(robotoRegularTypeFace);
            mVideoTextView = (TextView) findViewById(R.id.videoTextView);
            mVideoTextView.setOnClickListener(new SwapPhotoVideoMode());
            mVideoTextView.setTypeface(robotoRegularTypeFace);
            mRecordTimer = (TextView) findViewById(R.id.recordTimer);
            mRecordTimer.setTypeface(robotoRegularTypeFace);
            // The activity always starts in photo mode, so video-only controls start hidden;
            // changeMode shows them.
            mRecordTimer.setVisibility(View.INVISIBLE);

            mIrIndicator = (ImageView) findViewById(R.id.irIndicator);
            mBatteryLevel = (ImageView) findViewById(R.id.batteryIndicator);
            mRecordingIndicator = (ImageView) findViewById(R.id.recordingIndicator);
            mRecordingIndicator.setVisibility(View.INVISIBLE);
            mMuteMic = (ImageView) findViewById(R.id.muteMic);
            mMuteMic.setOnClickListener(new MuteMic());
            mMuteMic.setVisibility(View.INVISIBLE);
            mThumbnailImage = (ImageView) findViewById(R.id.thumbnailImage);
            // Shows the newest saved media file, if any, as the thumbnail before the preview
            // starts.
            updateThumbnailImage();
            shutterSound = new MediaActionSound();
            // Screen on
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // startVP sizes the preview bitmaps from this value, so it must be read before startVP
            // runs.
            orientation = display.getRotation();

            // At SENSOR_DELAY_FASTEST this fires very often. Comparing the display rotation rather
            // than the raw angle means the pipeline is rebuilt only when the window has actually
            // turned; a tilt from 10 to 20 degrees does nothing.
            orientationEventListener = new OrientationEventListener(this,
                    SensorManager.SENSOR_DELAY_FASTEST) {
                @Override
                public void onOrientationChanged(int newOrientation) {
                    int newRotation = display.getRotation();
                    if (newRotation != orientation) {
                        resetRotation();
                    }
                }
            };

            // Without an orientation sensor the listener stays off, and rotation changes are then
            // picked up only by the resetRotation call in onResume.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }
            // Created here but registered only in onResume and unregistered in onPause.
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        // Locks on the receiver object itself, so detach broadcasts delivered to
                        // this receiver are handled one at a time.
                        synchronized (this) {
                            connected = false;
                            pauseLock = true;
                            // Workers and the recorder are shut down before the activity moves to
                            // the waiting screen and finishes itself.
                            cleanUp();
                            changeToWaitingForConnection();
                        }
                    }
                }
            };
            // Starts the pipeline once every view is bound; onResume then runs next and calls
            // resetRotation, which restarts the converter thread once more.
            startVP();
        }
    }

    @Override
    public void onDestroy() {
        // cleanUp checks each member for null, so it does nothing harmful when a detach has
        // already run it.
        cleanUp();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        if (shutterSound != null) {
            shutterSound.release();
        }
        mUsbReceiver = null;
        // The pools are static and outlive the activity; clearing them drops the references to the
        // direct buffers and bitmaps.
        for (int i = 0; i < numBuffers; i++) {
            if (guiBuffer[i] != null) {
                guiBuffer[i] = null;
            }
            if (showPreview[i] != null) {
                showPreview[i] = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Stops the receiver first, then the converter, the recorder and the renderer. Each is nulled,
     * so a second call skips it and a later startVP would build a new one.
     */
    private void cleanUp() {
        if (vp != null) {
            vp.close();
            vp = null;
        }
        if (g2c != null) {
            g2c.stop();
            g2c = null;
        }
        if (vr != null) {
            // The timers are cancelled before the recorder stops, so no further timer or indicator
            // messages are posted for a finished recording.
            if (startRecord) {
                videoRecordTimer.cancel();
                recordingIndicatorTimer.cancel();
                vr.stopRecord();
                startRecord = false;
            }
            vr.clean();
            vr = null;
        }
        if (pr != null) {
            pr.stop();
            pr = null;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        final UsbDevice calneLix = DataReceiver.getCalneLix(this);

        // The device can vanish while the activity is paused. The workers are stopped by clearing
        // their loop flags and interrupting their threads, and then the user is sent to the splash
        // screen.
        if (calneLix == null) {
            connected = false;
            if (thVP != null) {
                vp.loop = false;
                thVP.interrupt();
            }
            if (thGC != null) {
                g2c.loop = false;
                thGC.interrupt();
            }
            if (vr != null) {
                if (startRecord) {
                    videoRecordTimer.cancel();
                    recordingIndicatorTimer.cancel();
                    vr.stopRecord();
                    startRecord = false;
                }
                vr.clean();
            }
            if (thPR != null) {
                pr.stop();
                thPR.interrupt();
            }

            // The receiver was not registered in this resume; nulling it keeps onPause from
            // unregistering it.
            mUsbReceiver = null;

            changeToSplashScreen();
        } else {
            // Catches any rotation that happened while paused by rebuilding the preview bitmaps
            // and the overlay layout.
            resetRotation();
            pauseLock = false;
            // Paired with the unregisterReceiver call in onPause.
            registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseLock = true;
        if (mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // when user first touches the screen we get the x or y coordinate
            case MotionEvent.ACTION_DOWN: {
                // Rotations 0 and 180 are even and track the x axis; 90 and 270 track the y axis.
                if (orientation % 2 == 0) {
                    x1 = event.getX();
                } else {
                    y1 = event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (orientation % 2 == 0) {
                    x2 = event.getX();
                    float deltaX = x2 - x1;
                    // E.g. in photo mode, down at x=600 and up at x=350 gives deltaX=-250. That is
                    // more than 200 in size and negative, so the screen switches to video mode.
                    if (Math.abs(deltaX) > MIN_SWIPE_DISTANCE) {
                        // a long enough swipe switches between photo and video mode
                        if (currentMode == PHOTO_MODE && deltaX < 0) {
                            changeMode();
                        } else if (currentMode == VIDEO_MODE && deltaX > 0) {
                            changeMode();
                        }
                    }
                } else {
                    y2 = event.getY();
                    float deltaY = y2 - y1;
                    // In odd rotations the sign test is reversed relative to x: a positive deltaY,
                    // e.g. 250, switches photo to video mode.
                    if (Math.abs(deltaY) > MIN_SWIPE_DISTANCE) {
                        // a long enough swipe switches between photo and video mode
                        if (currentMode == PHOTO_MODE && deltaY > 0) {
                            changeMode();
                        } else if (currentMode == VIDEO_MODE && deltaY < 0) {
                            changeMode();
                        }
                    }
                }
                break;
            }
        }
        // The swipe is not consumed; the event is still passed on to the base class.
        return super.onTouchEvent(event);
    }

    private void startVP() {

        // The pipeline objects and pools are built only when both are absent. The threads below
        // are started on every call.
        if (vp == null && g2c == null) {
            g2c = new GrayScaleToBitmap(this, uiHandler);
            vp = new DataReceiver(getApplicationContext(), uiHandler, g2c);
            screenWidth = vp.getFrameWidth();
            screenHeight = vp.getFrameHeight();

            // E.g. a 640x480 frame needs 307200 bytes per raw buffer, one byte per pixel.
            screenSize = screenHeight * screenWidth;

            for (int i = 0; i < numBuffers; i++) {
                guiBuffer[i] = ByteBuffer.allocateDirect(screenSize);
                if (guiBuffer[i] == null)
                    Log.i(TAG, "memory allocation failure");
                // Even rotations swap the axes: the bitmap width comes from the frame height. A
                // 640x480 frame gives 408x512 bitmaps when even and 512x408 when odd.
                if (orientation % 2 == 0) {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameHeight() - 2 * yOffset,
                            vp.getFrameWidth() - 2 * xOffset, Bitmap.Config.ARGB_8888);
                } else {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth() - 2 * xOffset,
                            vp.getFrameHeight() - 2 * yOffset, Bitmap.Config.ARGB_8888);
                }
                if (showPreview[i] == null)
                    Log.i(TAG, "memory allocation failure");
            }
            // The renderer and converter are initialised only after the bitmaps they use exist.
            pr = new PreviewRenderer(this);
            pr.init();
            g2c.init();
        }
        pauseLock = false;
        // The receiver runs at top priority and the converter and renderer one step below it.
        thVP = new Thread(vp);
        thVP.setPriority(Thread.MAX_PRIORITY);
        thVP.start();
        thGC = new Thread(g2c);
        thGC.setPriority(Thread.MAX_PRIORITY - 1);
        thGC.start();
        thPR = new Thread(pr);
        thPR.setPriority(Thread.MAX_PRIORITY - 1);
        thPR.start();
    }


    /**
     * Runs on the UI thread for each UPDATE_IMAGE message; i indexes the buffer pools
     * (0..numBuffers-1). The index is remembered for photo capture. While recording, the matching
     * record bitmap is drawn onto the encoder's input surface, when the recorder could make one,
     * and each lock is paired with unlockCanvasAndPost.
     */
    private void updateImage(int i) {
        currentIndex = i;
        if (startRecord && vr.mInputSurface != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRecordCanvas = vr.mInputSurface.mSurface.lockHardwareCanvas();
            } else {
                mRecordCanvas = vr.mInputSurface.mSurface.lockCanvas(null);
            }
            mRecordCanvas.drawBitmap(recordImage[i], 0, 0, null);
            vr.mInputSurface.mSurface.unlockCanvasAndPost(mRecordCanvas);
        }
    }

    private void changeToSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        changeToNextScreen(intent, false);
    }

    private void changeToWaitingForConnection() {
        Intent intent = new Intent(this, WaitingForConnection.class);
        // The next screen's static flag is set before it is started.
        WaitingForConnection.started = true;
        changeToNextScreen(intent, true);
    }

    private void changeToNextScreen(Intent i, boolean fadeAnimation) {
        startActivity(i);
        if (fadeAnimation) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // Finishing means Back does not return to this half-torn-down screen.
        this.finish();
    }

    private void setRotationAnimation() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();

        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        win.setAttributes(winParams);
    }

    private void resetRotation() {
        // Frames are held off while the converter is stopped, its bitmaps are replaced and it is
        // restarted.
        pauseLock = true;
        if (g2c != null) {
            g2c.stop();
            // The new rotation is read before the bitmaps are rebuilt, so their size matches it.
            orientation = display.getRotation();
            try {
                // join waits for the old converter thread to end before its bitmaps are replaced;
                // an interrupt just continues.
                thGC.join();
            } catch (InterruptedException ignored) {
            }

            for (int i = 0; i < numBuffers; i++) {
                if (orientation % 2 == 0) {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameHeight() - 2 * yOffset,
                            vp.getFrameWidth() - 2 * xOffset, Bitmap.Config.ARGB_8888);
                } else {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth() - 2 * xOffset,
                            vp.getFrameHeight() - 2 * yOffset, Bitmap.Config.ARGB_8888);
                }
            }
            // Both are re-initialised against the new bitmaps before the new converter thread
            // starts.
            pr.init();
            g2c.init();
            thGC = new Thread(g2c);
            thGC.setPriority(Thread.MAX_PRIORITY - 1);
            thGC.start();
        }
        pauseLock = false;
        // Runs even when g2c is null, so the overlay is always laid out.
        layoutRotation();
    }

    private void layoutRotation() {
        // All sizes are in dp scaled by density; at dp 3.0 the bar is 360 px thick.
        int controlPanelBarHeight = (int) (120 * dp);
        int recordButtonBottomMargin = (int) (16 * dp);
        int recordButtonRightMargin = (int) (16 * dp);
        int thumbnailImageSize = (int) (50 * dp);
        int thumbnailImageBottomMargin = (int) (25 * dp);
        int thumbnailImageLeftMargin = (int) (40 * dp);
        int recordTimerTopMargin = (int) (12 * dp);
        int recordingIndicatorTopMargin = (int) (15 * dp);
        int recordingIndicatorRightMargin = (int) (6 * dp);
        int muteMicTopMargin = (int) (14 * dp);
        int muteMicRightMargin = (int) (36 * dp);
        int muteMicLeftMargin = (int) (16 * dp);

        RelativeLayout.LayoutParams controlPanelParams = null;
        RelativeLayout.LayoutParams recordButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams thumbnailImageLayoutParams = new RelativeLayout.LayoutParams(thumbnailImageSize, thumbnailImageSize);
        RelativeLayout.LayoutParams recordTimerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams recordingIndicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams muteMicLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        recordTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        recordingIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        recordingIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
        recordingIndicatorLayoutParams.setMargins(0, recordingIndicatorTopMargin, recordingIndicatorRightMargin, 0);
        muteMicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The control bar sits at the bottom for 0, the end edge for 90, the top for 180 and the
        // start edge for 270, and the record button and thumbnail follow it.
        switch (orientation) {
            case Surface.ROTATION_0:
                // control panel bar
                controlPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, controlPanelBarHeight);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // record button
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                recordButtonLayoutParams.setMargins(0, 0, 0, recordButtonBottomMargin);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // thumbnail image
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                thumbnailImageLayoutParams.setMargins(thumbnailImageLeftMargin, 0, 0, thumbnailImageBottomMargin);
                // record timer
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, recordTimerTopMargin, 0, 0);
                // mute mic
                muteMicLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                muteMicLayoutParams.setMargins(muteMicLeftMargin, muteMicTopMargin, 0, 0);
                break;
            case Surface.ROTATION_90:
                // control panel bar
                controlPanelParams = new RelativeLayout.LayoutParams(controlPanelBarHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                // record button
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                recordButtonLayoutParams.setMarginEnd(recordButtonRightMargin);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // thumbnail image
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                thumbnailImageLayoutParams.setMargins(0, 0, thumbnailImageBottomMargin, thumbnailImageLeftMargin);
                // record timer
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, recordTimerTopMargin, 0, 0);
                // mute mic
                muteMicLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordingIndicator);
                muteMicLayoutParams.setMargins(0, muteMicTopMargin, muteMicRightMargin, 0);
                break;
            case Surface.ROTATION_180:
                // control panel bar
                controlPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, controlPanelBarHeight);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // record button
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recordButtonLayoutParams.setMargins(0, recordButtonBottomMargin, 0, 0);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // thumbnail image
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                thumbnailImageLayoutParams.setMargins(0, thumbnailImageBottomMargin, thumbnailImageLeftMargin, 0);
                // record timer
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // In 180 the bar is along the top, so the top-aligned timer, recording indicator
                // and mic icon are pushed down by the bar height, e.g. 240 + 24 px at density 2.0.
                recordTimerLayoutParams.setMargins(0, controlPanelBarHeight + recordTimerTopMargin, 0, 0);
                recordingIndicatorLayoutParams.setMargins(0, controlPanelBarHeight + recordingIndicatorTopMargin, recordingIndicatorRightMargin, 0);
                // mute mic
                muteMicLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                muteMicLayoutParams.setMargins(muteMicLeftMargin, controlPanelBarHeight + muteMicTopMargin, 0, 0);
                break;
            case Surface.ROTATION_270:
                // control panel bar
                controlPanelParams = new RelativeLayout.LayoutParams(controlPanelBarHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                // record button
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                recordButtonLayoutParams.setMarginStart(recordButtonRightMargin);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // thumbnail image
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                thumbnailImageLayoutParams.setMargins(thumbnailImageBottomMargin, thumbnailImageLeftMargin, 0, 0);
                // record timer
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, recordTimerTopMargin, 0, 0);
                // mute mic
                muteMicLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordingIndicator);
                muteMicLayoutParams.setMargins(0, muteMicTopMargin, muteMicRightMargin, 0);
                break;
            // display.getRotation yields only the four values above; anything else would leave
            // controlPanelParams null.
            default:
                break;
        }

        mControlPanel.setLayoutParams(controlPanelParams);

        mRecordButton.setLayoutParams(recordButtonLayoutParams);

        mThumbnailImage.setLayoutParams(thumbnailImageLayoutParams);

        mRecordTimer.setLayoutParams(recordTimerLayoutParams);

        mRecordingIndicator.setLayoutParams(recordingIndicatorLayoutParams);

        mMuteMic.setLayoutParams(muteMicLayoutParams);

        // The mode labels and status icons depend on both rotation and mode, so they are laid out
        // separately.
        updatePhotoVideoTextViewLayout();
    }


    /**
     * The label of the active mode is centred next to the record button and the other sits beside
     * it. In video mode with odd rotations, the IR and battery icons move next to the mute and
     * timer views.
     */
    private void updatePhotoVideoTextViewLayout() {


        int controlPanelBarHeight = (int) (120 * dp);
        int aboveRecordButtonMargin = (int) (12 * dp);
        int videoPhotoTextViewMargin = (int) (18 * dp);
        int photoMarginToTheSide = (int) (25 * dp);
        int videoMarginToTheSide = (int) (27 * dp);
        int irIndicatorWidth = (int) (23 * dp);
        int irIndicatorHeight = (int) (17 * dp);
        int irIndicatorTopMargin = (int) (16 * dp);
        int irIndicatorLeftMargin = (int) (16 * dp);
        int irIndicatorRightMargin = (int) (16 * dp);
        int batteryLevelWidth = (int) (25 * dp);
        int batteryLevelHeight = (int) (14 * dp);
        int batteryLevelTopMargin = (int) (17 * dp);
        int batteryLevelRightMargin = (int) (16 * dp);
        int batteryLevelLeftMargin = (int) (16 * dp);
        int batteryLevelLeftMarginToTimer = (int) (48 * dp);


        int activeColor;
        int inactiveColor;
        // From Android M, getColor takes the theme; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeColor = getResources().getColor(R.color.mode_active, getTheme());
            inactiveColor = getResources().getColor(R.color.mode_inactive, getTheme());
        } else {
            activeColor = getResources().getColor(R.color.mode_active);
            inactiveColor = getResources().getColor(R.color.mode_inactive);
        }


        RelativeLayout.LayoutParams photoTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams videoTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams irIndicatorLayoutParams = new RelativeLayout.LayoutParams(irIndicatorWidth, irIndicatorHeight);
        RelativeLayout.LayoutParams batteryLevelLayoutParams = new RelativeLayout.LayoutParams(batteryLevelWidth, batteryLevelHeight);

        if (currentMode == PHOTO_MODE) {
            mPhotoTextView.setTextColor(activeColor);
            mVideoTextView.setTextColor(inactiveColor);

            irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            switch (orientation) {
                case Surface.ROTATION_0:
                    photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    videoTextViewParams.setMargins(videoPhotoTextViewMargin, 0, 0, aboveRecordButtonMargin);

                    irIndicatorLayoutParams.setMargins(irIndicatorLeftMargin, irIndicatorTopMargin, 0, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    batteryLevelLayoutParams.setMargins(0, batteryLevelTopMargin, batteryLevelRightMargin, 0);
                    break;
                case Surface.ROTATION_90:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                    videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);

                    irIndicatorLayoutParams.setMargins(irIndicatorLeftMargin, irIndicatorTopMargin, 0, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                    batteryLevelLayoutParams.setMargins(batteryLevelLeftMargin, batteryLevelTopMargin, 0, 0);
                    break;
                case Surface.ROTATION_180:
                    photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);

                    irIndicatorLayoutParams.setMargins(irIndicatorLeftMargin, controlPanelBarHeight + irIndicatorTopMargin, 0, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    batteryLevelLayoutParams.setMargins(0, controlPanelBarHeight + batteryLevelTopMargin, batteryLevelRightMargin, 0);
                    break;
                case Surface.ROTATION_270:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                    videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                    // In 270 the bar runs along the start edge, so the IR icon is shifted along by
                    // the bar height.
                    irIndicatorLayoutParams.setMargins(controlPanelBarHeight + irIndicatorLeftMargin, irIndicatorTopMargin, 0, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                    batteryLevelLayoutParams.setMargins(batteryLevelLeftMargin, batteryLevelTopMargin, 0, 0);
                    break;
                default:
                    break;
            }
        } else if (currentMode == VIDEO_MODE) {
            mPhotoTextView.setTextColor(inactiveColor);
            mVideoTextView.setTextColor(activeColor);

            irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            switch (orientation) {
                case Surface.ROTATION_0:
                    photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, videoPhotoTextViewMargin, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    videoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);

                    irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    irIndicatorLayoutParams.setMargins(irIndicatorLeftMargin, irIndicatorTopMargin, 0, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    batteryLevelLayoutParams.setMargins(0, batteryLevelTopMargin, batteryLevelRightMargin, 0);
                    break;
                case Surface.ROTATION_90:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                    videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);

                    // In video mode, rotations 90 and 270 place the IR icon left of the mute icon
                    // instead of at the start edge.
                    irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMic);
                    irIndicatorLayoutParams.setMargins(0, irIndicatorTopMargin, irIndicatorRightMargin, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
                    batteryLevelLayoutParams.setMargins(batteryLevelLeftMarginToTimer, batteryLevelTopMargin, 0, 0);
                    break;
                case Surface.ROTATION_180:
                    photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);

                    irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    irIndicatorLayoutParams.setMargins(irIndicatorLeftMargin, controlPanelBarHeight + irIndicatorTopMargin, 0, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    batteryLevelLayoutParams.setMargins(0, controlPanelBarHeight + batteryLevelTopMargin, batteryLevelRightMargin, 0);
                    break;
                case Surface.ROTATION_270:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                    videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                    irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMic);
                    irIndicatorLayoutParams.setMargins(0, irIndicatorTopMargin, irIndicatorRightMargin, 0);

                    batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
                    batteryLevelLayoutParams.setMargins(batteryLevelLeftMarginToTimer, batteryLevelTopMargin, 0, 0);
                    break;
                default:
                    break;
            }
        }
        mPhotoTextView.setLayoutParams(photoTextViewParams);
        mVideoTextView.setLayoutParams(videoTextViewParams);
        mIrIndicator.setLayoutParams(irIndicatorLayoutParams);
        mBatteryLevel.setLayoutParams(batteryLevelLayoutParams);
    }

    private void changeMode() {
        // The mode cannot change during a recording; a tap or swipe is then ignored.
        if (!startRecord) {
            if (currentMode == PHOTO_MODE) {
                currentMode = VIDEO_MODE;
                mRecordButton.setImageResource(R.drawable.record_video_button_selector);
                mRecordTimer.setVisibility(View.VISIBLE);
                mMuteMic.setVisibility(View.VISIBLE);
            } else if (currentMode == VIDEO_MODE) {
                currentMode = PHOTO_MODE;
                mRecordButton.setImageResource(R.drawable.take_photo_button_selector);
                mRecordTimer.setVisibility(View.INVISIBLE);
                mMuteMic.setVisibility(View.INVISIBLE);
            }
            updatePhotoVideoTextViewLayout();
        }
    }

    private class SwapPhotoVideoMode implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            changeMode();
        }
    }

    private class RecordButtonOnClickListener implements View.OnClickListener {

        public void onClick(View view) {
            if (currentMode == PHOTO_MODE) {
                // The image to save is taken from the preview bitmap of the last shown frame.
                Bitmap saveImage = Bitmap.createBitmap(showPreview[currentIndex]);
                shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                pauseLock = true;
                Canvas canvas = null;
                // lockCanvas returns null while the surface cannot be drawn; the loop retries on
                // the UI thread until it gets a canvas.
                while (canvas == null) {
                    canvas = surfaceHolder.lockCanvas();
                }
                // A single black frame is posted as the shutter flash while pauseLock is set.
                canvas.drawColor(Color.BLACK);
                surfaceHolder.unlockCanvasAndPost(canvas);
                pauseLock = false;
                SaveImage th = new SaveImage(CalneLix.this, saveImage);
                // run is called directly, so the image is saved on the UI thread before onClick
                // returns.
                th.run();
            } else if (currentMode == VIDEO_MODE && !recordButtonLock) {
                // Taken at once so further taps are ignored until the one-second timer below
                // releases it.
                recordButtonLock = true;
                if (startRecord) {
                    if (vr != null) {
                        mRecordButton.setImageResource(R.drawable.record_video_button_selector);
                        mPhotoTextView.setVisibility(View.VISIBLE);
                        mVideoTextView.setVisibility(View.VISIBLE);
                        mThumbnailImage.setVisibility(View.VISIBLE);
                        mMuteMic.setVisibility(View.VISIBLE);
                        videoRecordTimer.cancel();
                        recordingIndicatorTimer.cancel();
                        videoRecordCounter = 0;
                        // With the counter at zero, UPDATE_TIMER resets the display to 00:00:00.
                        uiHandler.sendEmptyMessage(UPDATE_TIMER);
                        recordingIndicatorVisible = false;
                        uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
                        int black30PercentageTransparentColor;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            black30PercentageTransparentColor = getResources().getColor(R.color.black_30_percentage_transparent, getTheme());
                        } else {
                            black30PercentageTransparentColor = getResources().getColor(R.color.black_30_percentage_transparent);
                        }
                        mControlPanel.setBackgroundColor(black30PercentageTransparentColor);
                        // Cleared before stopRecord so updateImage no longer draws into the
                        // encoder surface while it shuts down.
                        startRecord = false;
                        vr.stopRecord();
                        updateThumbnailImage();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                recordButtonLock = false;
                            }
                        }, 1000);
                    }
                } else {
                    // The rotation is captured now; the recorder and recordImage both use it for
                    // the whole clip.
                    recordOrientation = orientation;
                    if (recordOrientation % 2 == 0) {
                        vr = new VideoRecorder(vp.getFrameHeight() - 2 * yOffset, vp.getFrameWidth() - 2 * xOffset, 2000000);
                    } else {
                        vr = new VideoRecorder(vp.getFrameWidth() - 2 * xOffset, vp.getFrameHeight() - 2 * yOffset, 2000000);
                    }
                    // Recording starts only while the device is connected; otherwise the recorder is
                    // dropped and the button is free again.
                    if (vr != null && connected) {
                        videoRecordCounter = 0;
                        uiHandler.sendEmptyMessage(UPDATE_TIMER);
                        videoRecordTimer = new Timer();
                        recordingIndicatorTimer = new Timer();
                        // The first tick comes after one second and then one per second; after 65
                        // ticks the timer reads 00:01:05.
                        videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                videoRecordCounter++;
                                uiHandler.sendEmptyMessage(UPDATE_TIMER);
                            }
                        }, 1000, 1000);
                        // Starts immediately and flips every 500 ms, so the dot shows for half a
                        // second, hides for half a second, and so on.
                        recordingIndicatorTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (recordingIndicatorVisible) {
                                    recordingIndicatorVisible = false;
                                } else {
                                    recordingIndicatorVisible = true;
                                }
                                uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
                            }
                        }, 0, 500);
                        mRecordButton.setImageResource(R.drawable.stop_record_video_button_selector);
                        mPhotoTextView.setVisibility(View.INVISIBLE);
                        mVideoTextView.setVisibility(View.INVISIBLE);
                        mThumbnailImage.setVisibility(View.INVISIBLE);
                        mMuteMic.setVisibility(View.INVISIBLE);
                        mControlPanel.setBackgroundColor(Color.TRANSPARENT);
                        // The record bitmaps get the same dimensions as the encoder created above.
                        for (int i = 0; i < numBuffers; i++) {
                            if (recordOrientation % 2 == 0) {
                                recordImage[i] = Bitmap.createBitmap(vp.getFrameHeight() - 2 * yOffset, vp.getFrameWidth() - 2 * xOffset, Bitmap.Config.ARGB_8888);
                            } else {
                                recordImage[i] = Bitmap.createBitmap(vp.getFrameWidth() - 2 * xOffset, vp.getFrameHeight() - 2 * yOffset, Bitmap.Config.ARGB_8888);
                            }
                        }
                        // The converter is prepared for recording after the record bitmaps exist
                        // and before startRecord lets updateImage draw them.
                        g2c.initRecord();
                        startRecord = true;
                        vr.startRecord();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                recordButtonLock = false;
                            }
                        }, 1000);
                    } else {
                        // A recorder that cannot start is cleaned and dropped right away, and the
                        // button is freed at once.
                        vr.clean();
                        vr = null;
                        recordButtonLock = false;
                    }
                }
            }
        }
    }

    private class MuteMic implements View.OnClickListener{
        public void onClick(View view) {
            // The mic setting can only change in video mode before a recording starts; the icon
            // shows the current state.
            if (currentMode == VIDEO_MODE && !startRecord) {
                if (micMute) {
                    micMute = false;
                    mMuteMic.setImageResource(R.drawable.unmute_icon);
                } else {
                    micMute = true;
                    mMuteMic.setImageResource(R.drawable.mute_icon);
                }
            }
        }
    }

    /**
     * Shows the first entry returned by getMediaDirectoryFiles; with no files, the current
     * thumbnail is left as it is.
     */
    public void updateThumbnailImage() {
        File[] mediaFiles = LoadMedia.getMediaDirectoryFiles();
        if (mediaFiles.length > 0) {
            Bitmap lastThumbnail = LoadMedia.loadThumbnail(this, mediaFiles[0]);
            mThumbnailImage.setImageBitmap(lastThumbnail);
        }
    }

    /**
     * Called through UPDATE_TIMER so the text view is changed on the UI thread.
     */
    private void updateTimer() {
        mRecordTimer.setText(parseTimerCounter());
    }

    /**
     * Called through UPDATE_RECORDING_INDICATOR; INVISIBLE keeps the dot's space in the layout.
     */
    private void updateRecordingIndicator() {
        if (recordingIndicatorVisible) {
            mRecordingIndicator.setVisibility(View.VISIBLE);
        } else {
            mRecordingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * E.g. 3725 seconds: 3725/3600 = 1 hour, remainder 125; 125/60 = 2 minutes, remainder 5
     * seconds, giving "01:02:05".
     */
    private String parseTimerCounter() {
        int remaining = videoRecordCounter;
        int hours = remaining / 3600;
        remaining = remaining % 3600;
        int minutes = remaining / 60;
        remaining = remaining % 60;
        int seconds = remaining;
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }
}
