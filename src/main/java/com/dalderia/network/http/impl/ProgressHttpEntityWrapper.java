/*
 * Puts a counting stream between the wrapped entity and the connection's stream for the length of
 * one writeTo call. Each write goes through to the real stream first, and then the running byte
 * total becomes a percentage for the callback. The total length is read once per call, before
 * anything is written.
 */
package com.dalderia.network.http.impl;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an upload's entity and reports, while it is written, the share of its bytes written so
 * far as a percentage (0 to 100).
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    public interface ProgressCallback {
        void progress(float progress);
    }

    /**
     * Called on whichever thread runs writeTo, once for every write that reaches the counting
     * stream.
     */
    private final ProgressCallback _progressCallback;

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
        super(entity);
        _progressCallback = progressCallback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The wrapped entity's length. HttpEntity gives a negative value when the length is
        // unknown.
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(out) {
            // A new counter for each writeTo call, so a repeated write of the same entity starts
            // again from zero.
            private long _written = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Counting happens only after the write returns, so bytes whose write throws are
                // never reported.
                out.write(b, off, len);
                report(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                report(1);
            }

            private void report(int count) {
                _written += count;
                // With a total of 2000 and 500 bytes written, this reports 25.0. A total of 0 or
                // below reports 100 on every write.
                _progressCallback.progress(total > 0 ? (float) (_written * 100d / total) : 100f);
            }
        });
    }
}
