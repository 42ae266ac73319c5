/*
 * Stand-in for Google Mobile Vision (com.google.android.gms.vision), which no registry serves:
 * the base of a detector. detect() works on one frame; frames fed by a CameraSource go through
 * detect() and what is found is handed to the processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private volatile Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Releases the processor; a second call does nothing. */
    public void release() {
        Processor<T> p;
        synchronized (this) {
            p = processor;
            processor = null;
        }
        if (p != null) {
            p.release();
        }
    }

    /**
     * Runs detect() on a camera frame and, when something is found, hands it to the processor on
     * the calling thread. Returns whether anything was found.
     */
    boolean receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> p = processor;
        if (items.size() == 0 || p == null) {
            return false;
        }
        p.receiveDetections(new Detections<>(items));
        return true;
    }
}
