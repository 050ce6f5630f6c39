package com.calnelix.ghosthunter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * Draws the converted preview slot on the activity's SurfaceView, on its own thread. render() wakes
 * it with the slot number; the bitmap is scaled to fit the surface with its aspect kept, centred on
 * black. A frame that arrives while no canvas can be had is skipped.
 */
public class PreviewRenderer implements Runnable {
    private final CalneLix parent;
    private final Object token = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean loop;
    /**
     * Slot waiting to be drawn, or -1. A newer slot replaces one not drawn yet.
     */
    private int pendingBuffNum = -1;

    public PreviewRenderer(CalneLix parent) {
        this.parent = parent;
    }

    /**
     * Called once the showPreview bitmaps are (re)built; a slot pending from the old ones is dropped.
     */
    public void init() {
        synchronized (token) {
            pendingBuffNum = -1;
            loop = true;
        }
    }

    public void render(int buffNum) {
        synchronized (token) {
            pendingBuffNum = buffNum;
            token.notify();
        }
    }

    public void stop() {
        synchronized (token) {
            loop = false;
            token.notify();
        }
    }

    @Override
    public void run() {
        while (true) {
            int buffNum;
            synchronized (token) {
                while (loop && pendingBuffNum < 0) {
                    try {
                        token.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!loop) {
                    return;
                }
                buffNum = pendingBuffNum;
                pendingBuffNum = -1;
            }
            draw(CalneLix.showPreview[buffNum]);
        }
    }

    private void draw(Bitmap frame) {
        SurfaceHolder holder = parent.surfaceHolder;
        Canvas canvas = frame == null ? null : holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        float scale = Math.min((float) canvas.getWidth() / frame.getWidth(),
                (float) canvas.getHeight() / frame.getHeight());
        int width = (int) (frame.getWidth() * scale);
        int height = (int) (frame.getHeight() * scale);
        int left = (canvas.getWidth() - width) / 2;
        int top = (canvas.getHeight() - height) / 2;
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), paint);
        holder.unlockCanvasAndPost(canvas);
    }
}
