package com.calnelix.com.calnelix.mediautils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.calnelix.ghosthunter.CalneLix;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the photos and videos in the shared output directory and makes thumbnails of them.
 */
public class LoadMedia {
	private static final int THUMBNAIL_SIZE = 50; // dp, the size of the thumbnail view
	
	/**
	 * The files of the output directory, newest first; an empty array when it is missing.
	 */
	public static File[] getMediaDirectoryFiles() {
		File[] files = CalneLix.OUTPUT_DIR.listFiles();
		if (files == null)
			return new File[0];
		
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return files;
	}
	
	/**
	 * A small thumbnail of a photo (decoded and scaled down) or of a video (a frame of it).
	 */
	public static Bitmap loadThumbnail(Context context, File file) {
		if (file.getName().endsWith(".mp4"))
			return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		
		int size = (int) (THUMBNAIL_SIZE * context.getResources().getDisplayMetrics().density);
		Bitmap image = BitmapFactory.decodeFile(file.getPath());
		return image == null ? null : ThumbnailUtils.extractThumbnail(image, size, size);
	}
}
