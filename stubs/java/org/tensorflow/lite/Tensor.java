package org.tensorflow.lite;

/*
 * Stand-in for TensorFlow Lite's Tensor: the served tensorflow-lite needs its native library, which
 * does not load on this JVM. It tells the shape of the stand-in Interpreter's input or output.
 */
public final class Tensor {
    private final int[] shape;

    Tensor(int... shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
