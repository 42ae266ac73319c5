/*
 * Stand-in for Google Mobile Vision (com.google.android.gms.vision), which no registry serves:
 * a plain stand-in for the camera device. While started, a background thread reads, every few
 * hundred milliseconds, the image file named by the system property "dorveria.camera.image"
 * (nothing is fed when the property is unset or the file cannot be read or decoded), makes it a
 * Frame and runs the detector on it; what the detector finds goes to its processor on that
 * background thread, as with the real camera's processing thread. The surface holder is not drawn
 * on.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraSource {
    /** The system property naming the image file the "camera" sees. */
    public static final String IMAGE_PROPERTY = "dorveria.camera.image";
    private static final long FRAME_INTERVAL_MS = 300;

    private final Detector<?> detector;
    private final int facing;
    private final Object lock = new Object();
    private Thread thread;
    private boolean started;
    private boolean released;

    private CameraSource(Detector<?> detector, int facing) {
        this.detector = detector;
        this.facing = facing;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Starts feeding frames; does nothing when already started or released. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (lock) {
            if (started || released) {
                return this;
            }
            started = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    feed(Thread.currentThread());
                }
            }, "CameraSource-frames");
            thread.setDaemon(true);
            thread.start();
        }
        return this;
    }

    /** Stops feeding frames; start() works again afterwards. */
    public void stop() {
        synchronized (lock) {
            started = false;
            thread = null;
            lock.notifyAll();
        }
    }

    /** Stops and releases the detector; a second call does nothing. */
    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
        }
        stop();
        detector.release();
    }

    private boolean isCurrent(Thread self) {
        synchronized (lock) {
            return started && thread == self;
        }
    }

    private void feed(Thread self) {
        while (isCurrent(self)) {
            try {
                Bitmap bitmap = readImage();
                if (bitmap != null && isCurrent(self)) {
                    detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
                }
            } catch (RuntimeException e) {
                // A bad frame or a failing processor must not end the feed.
                e.printStackTrace();
            }
            synchronized (lock) {
                if (started && thread == self) {
                    try {
                        lock.wait(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The bytes are read here and decoded from memory: under Robolectric's native graphics on a
     * recent JDK, BitmapFactory.decodeFile needs java.io opened to it, decodeByteArray does not.
     */
    private static Bitmap readImage() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int facing;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        /** 0 is the back camera, 1 the front one. */
        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, facing);
        }
    }
}
