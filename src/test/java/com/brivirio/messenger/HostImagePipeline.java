/*
 * Makes Fresco's pipeline experiments report native code as disabled, so Fresco keeps its
 * Java-only paths on the JVM.
 */
package com.brivirio.messenger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco's image pipeline as the host runs it: the JVM has none of Fresco's native code (its native
 * memory chunks, transcoder), so the pipeline runs as Fresco does with its native code disabled:
 * encoded images in Java buffers, decoding by the platform. Everything else is the app's own
 * configuration.
 */
@Implements(className = "com.facebook.imagepipeline.core.ImagePipelineExperiments")
public class HostImagePipeline {

    @Implementation
    public boolean isNativeCodeDisabled() {
        // Always true, whatever the app's own configuration asked for.
        return true;
    }
}
