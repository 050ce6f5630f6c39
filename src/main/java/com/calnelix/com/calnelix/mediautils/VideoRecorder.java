package com.calnelix.com.calnelix.mediautils;

import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import com.calnelix.ghosthunter.CalneLix;

import java.io.File;
import java.io.IOException;

/**
 * Records H.264 video in an MP4 file from a Surface source into the shared output directory.
 */
public class VideoRecorder {
	// parameters for the video recorder
    private static final String TAG               = "Video Recorder"; // for error logging
    private static final int    FRAME_RATE        = 25;               // 25fps

    private boolean		  	  	valid;        		// output directory is usable
    private int             	mWidth;         	// dimensions for the encoder
    private int             	mHeight;
    private int             	mBitRate;          	// bit rate
    private File 			  	OUTPUT_DIR;			// output directory of video
    
    private MediaRecorder 		mMediaRecorder;
    public CodecInputSurface 	mInputSurface;
    
    public VideoRecorder(int width, int height, int bitRate) {
    	valid = true;
    	mWidth = -1;
    	mHeight = -1;
    	mBitRate = -1;
    	
    	OUTPUT_DIR = CalneLix.OUTPUT_DIR;
    	if (!OUTPUT_DIR.exists())
    		OUTPUT_DIR.mkdir();
    	
    	if (!OUTPUT_DIR.isDirectory()) {
    		valid = false;
    		Log.e(TAG, "Output directory is not valid. No recording will be made.");
    	}
    	
    	mWidth 		= width;
    	mHeight 	= height;
    	mBitRate 	= bitRate;
    }
    
    /**
     * Prepares and starts the recorder if the output directory is valid.
     */
    public void startRecord() {
    	// With an unusable directory, startRecord and stopRecord both do nothing and mInputSurface
    	// stays null.
    	if (!valid) return;
    	
    	try{
    		prepareEncoder();
    	} catch (IOException e) {
    		Log.e(TAG, e.getMessage());
    		mMediaRecorder.release();
    		mMediaRecorder = null;
    	}
    }
    /**
     * Called when the recording is done.
     * Stops and releases the recorder and its input surface.
     */
    public void stopRecord() {
    	if (!valid) return;
    	
    	releaseEncoder();
    }
    
    /**
     * Drops the references to the recorder and the output directory.
     */
    public void clean() {
    	// This only drops references. The recorder is stopped and released only through
    	// stopRecord(), or released by startRecord() when it can't be prepared.
    	mMediaRecorder 	= null;
    	OUTPUT_DIR 		= null;
    }
    
    /**
     * Configures the recorder, prepares the input Surface and starts recording.
     */
    private void prepareEncoder() throws IOException {
        /* Output file for the encoded video */
        String SAVE = new File(OUTPUT_DIR, "Blaze_Spark_" + System.currentTimeMillis() + ".mp4").toString();
        
        // MediaRecorder needs this order: sources, output format, encoders and their settings,
        // output file, then prepare(). Setting an encoder before the format throws
        // IllegalStateException.
        mMediaRecorder = new MediaRecorder();
        
        // With the mic muted, no audio source is set. The audio encoder calls below must then be
        // skipped too, and the file has no audio track.
        if (!CalneLix.micMute)
        	mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (!CalneLix.micMute) {
        	mMediaRecorder.setAudioEncodingBitRate(128 * 1000); // 128kbps
        	mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setVideoEncodingBitRate(mBitRate);
        mMediaRecorder.setVideoFrameRate(FRAME_RATE); // 25fps
        mMediaRecorder.setVideoSize(mWidth, mHeight); // dimensions
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setOutputFile(SAVE);
        mMediaRecorder.prepare();
        
        // getSurface() is only valid after prepare(). Frames drawn to it before start() are
        // discarded.
        mInputSurface = new CodecInputSurface(mMediaRecorder.getSurface());
        
        mMediaRecorder.start();
    }
    
    /**
     * Releases recorder resources.
     */
    private void releaseEncoder() {
    	// stop() comes before release(). The nulls make a second call do nothing.
    	if (mMediaRecorder != null) {
    		try {
    			mMediaRecorder.stop();
    		} catch (RuntimeException e) {
    			// stop() throws when no frame was recorded; the recorder is released all the same
    			Log.e(TAG, e.getMessage());
    		}
    		mMediaRecorder.release();
    		mMediaRecorder = null;
    	}
    	
    	if (mInputSurface != null) {
    		mInputSurface.release();
    		mInputSurface = null;
    	}
    }
    
    /**
     * Holds the recorder's input Surface.
     */
    public class CodecInputSurface {
    	public Surface mSurface;
    	
    	public CodecInputSurface(Surface surface) {
    		// A null surface fails here rather than later in release().
    		if (surface == null) throw new NullPointerException();
    		mSurface = surface;
    	}
    	
    	public void release() {
    		mSurface.release();
    		mSurface = null;
        }
    }
}
