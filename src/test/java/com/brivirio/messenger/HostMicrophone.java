/*
 * Records the clock at start, then writes an AAC silence file as long as the elapsed uptime when
 * the recording ends by stop or release. The write happens before the parent shadow's stop or
 * release runs, while the state still says recording. The state check makes only a recorder that
 * is still recording and has an output path write anything.
 */
package com.brivirio.messenger;

import android.media.MediaRecorder;
import android.os.SystemClock;

import host.media.Recordings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * The device's microphone as the host answers it: a recording that ends (stop or release) leaves
 * its output file as a recorder does: silence in AAC ({@link Recordings}, stubs/) as long as it recorded, from
 * start to the end by the device's clock.
 * Robolectric's own shadow only keeps the recorder's state and writes nothing.
 */
@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {

    private long mStartedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        // Taken after super.start, so the recording's length is counted from here.
        mStartedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        // Written before super.stop, because the state check in writeRecording needs
        // STATE_RECORDING.
        writeRecording();
        super.stop();
    }

    @Implementation
    @Override
    protected void release() {
        writeRecording();
        super.release();
    }

    private void writeRecording() {
        // Without an output path, or when not recording, nothing is written.
        if (getState() == STATE_RECORDING && getOutputPath() != null) {
            try {
                Recordings.writeAudio(new File(getOutputPath()), SystemClock.uptimeMillis() - mStartedAt);
            } catch (IOException e) {
                // A failed write surfaces from stop or release as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
