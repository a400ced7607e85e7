package com.brivirio.messenger;

import android.media.MediaRecorder;

import host.media.Recordings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * The device's microphone as the host answers it: a recording that ends (stop or release) leaves
 * its output file as a recorder does, a second of silence in AAC ({@link Recordings}, stubs/).
 * Robolectric's own shadow only keeps the recorder's state and writes nothing.
 */
@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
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
        if (getState() == STATE_RECORDING && getOutputPath() != null) {
            try {
                Recordings.writeAudio(new File(getOutputPath()), 1);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
