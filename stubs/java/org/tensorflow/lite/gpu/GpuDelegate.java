package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/*
 * Stand-in for TensorFlow Lite's GpuDelegate: the served tensorflow-lite-gpu needs its native library,
 * which does not load on this JVM. The stand-in Interpreter runs on the CPU whatever delegate it is
 * given.
 */
public class GpuDelegate implements Delegate {
    /** The stand-in holds no GPU resources, so there is nothing to release. */
    public void close() {
    }
}
