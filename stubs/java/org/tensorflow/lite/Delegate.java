package org.tensorflow.lite;

/*
 * Stand-in for TensorFlow Lite's Delegate: the served tensorflow-lite needs its native library, which
 * does not load on this JVM. The stand-in Interpreter runs on the CPU whatever delegate it is given.
 */
public interface Delegate {
}
