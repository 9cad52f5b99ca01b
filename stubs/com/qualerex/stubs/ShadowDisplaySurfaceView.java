/*
 * Stand-in for the display surface behind a SurfaceView, which Robolectric does not have: a
 * Robolectric shadow (registered in robolectric.properties) whose holder calls surfaceCreated and
 * surfaceChanged once the view is attached, shown and laid out and surfaceDestroyed when it is
 * hidden (its own or an ancestor's visibility) or goes, gives a Surface, and locks a canvas over
 * a bitmap of the view's size that unlockCanvasAndPost keeps.
 * The view draws the kept bitmap, so a picture of the screen shows what was posted.
 */
package com.qualerex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last posted bitmap, or null. */
    public Bitmap getPosted() {
        return holder.posted;
    }

    /** Called by SurfaceView whenever its frame, visibility or window changes. */
    @Implementation
    protected void updateSurface() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (!realView.isShown()) {
            destroySurface();
            return;
        }
        if (!realView.isAttachedToWindow() || width == 0 || height == 0) {
            return;
        }
        if (!holder.created) {
            holder.created = true;
            holder.surface = new Surface();
            for (SurfaceHolder.Callback callback : holder.callbacks) {
                callback.surfaceCreated(holder);
            }
        } else if (width == holder.width && height == holder.height) {
            return;
        }
        holder.width = width;
        holder.height = height;
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceChanged(holder, holder.format, width, height);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        destroySurface();
    }

    private void destroySurface() {
        if (holder.created) {
            holder.created = false;
            for (SurfaceHolder.Callback callback : holder.callbacks) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        Bitmap posted = holder.posted;
        if (posted != null) {
            canvas.drawBitmap(posted, 0, 0, null);
        }
    }

    private static class BitmapHolder implements SurfaceHolder {
        final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
        volatile boolean created;
        volatile int width, height;
        int format = android.graphics.PixelFormat.RGBA_8888;
        Surface surface;
        Bitmap locked;
        volatile Bitmap posted;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            if (!created) {
                return null;
            }
            locked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = locked;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
