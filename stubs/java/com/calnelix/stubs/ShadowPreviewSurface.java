package com.calnelix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Android's surface behind a SurfaceView (a renderer, not rebuilt), registered in
 * robolectric.properties. Its holder hands out a Canvas over a bitmap of the view's size, one
 * thread at a time as Android's does, and counts the frames posted.
 */
@Implements(SurfaceView.class)
public class ShadowPreviewSurface extends ShadowSurfaceView {
    private final PreviewHolder holder = new PreviewHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public class PreviewHolder extends FakeSurfaceHolder {
        private final ReentrantLock surfaceLock = new ReentrantLock();
        private Bitmap surface;
        private volatile Canvas lastPosted;
        private volatile int postCount;

        @Override
        public Canvas lockCanvas() {
            surfaceLock.lock();
            int width = Math.max(1, realView.getWidth());
            int height = Math.max(1, realView.getHeight());
            if (surface == null || surface.getWidth() != width || surface.getHeight() != height) {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastPosted = canvas;
            postCount++;
            surfaceLock.unlock();
        }

        public Canvas getLastPosted() {
            return lastPosted;
        }

        public int getPostCount() {
            return postCount;
        }
    }
}
