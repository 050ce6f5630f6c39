/*
 * Writes a bitmap to a timestamped PNG on a background thread, then has the parent refresh its
 * thumbnail. The constructor checks the shared output directory, creating it if missing, and run()
 * does the write only if that directory is usable.
 */
package com.calnelix.com.calnelix.mediautils;

import android.graphics.Bitmap;

import com.calnelix.ghosthunter.CalneLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImage extends Thread {
	private boolean valid; // valid dir
	private File OUTPUT_DIR;
	private Bitmap saveImage;
	private CalneLix parent;
	
	public SaveImage(CalneLix parent, Bitmap image) {
		valid = true;
		OUTPUT_DIR = CalneLix.OUTPUT_DIR;
		
		if (!OUTPUT_DIR.exists())
			OUTPUT_DIR.mkdir();
		
		// If mkdir failed or the path is a file, run() saves nothing and skips the thumbnail
		// refresh.
		if (!OUTPUT_DIR.isDirectory()) {
			valid = false;
		}
		
		saveImage = image;
		this.parent = parent;
	}
	
	@Override
	public void run() {
		if (valid) {
				String name = new File(OUTPUT_DIR, "Blaze_Spark_" + System.currentTimeMillis() + ".png").toString();
				FileOutputStream fout = null;
				
				try {
					fout = new FileOutputStream(name);
					
					saveImage.compress(Bitmap.CompressFormat.PNG, 100, fout);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fout != null)
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				
				// This runs even when opening or compressing the file threw an exception.
				parent.updateThumbnailImage();
		}
	}
}
