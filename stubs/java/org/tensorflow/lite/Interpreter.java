package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/*
 * Stand-in for TensorFlow Lite's Interpreter: the served tensorflow-lite needs its native library,
 * which is built for Android and does not load on this JVM, so no .tflite network can run here.
 * The model it accepts is the placeholder assets/20260410.tflite, the text "CORDSTUB <S> <N>"; any
 * other bytes are refused with IllegalArgumentException, as a bad model is. Options and delegates are
 * taken and make no difference: it always computes on the CPU.
 *
 * Input 0: [1, S, S, 3] float32 NHWC in native byte order, channels 0..1 (as YoloDetectorTFLite fills
 * it). Output 0: [1, 5, N] float32 in YOLOv8's transposed layout, written into the caller's
 * ByteBuffer in its byte order, value v of candidate i at float v * N + i: cx, cy, w, h in input
 * pixels, then the one class score.
 *
 * The rule, instead of a network: a pixel's brightness is the mean of its three channels. The content
 * is the bounding box of the pixels that are not pure black (the black letterbox padding lies
 * outside it). Content pixels more than 0.1 darker than the content's mean brightness are dark. If
 * they are at least 0.5% of the content (and at least 36 pixels), candidate 0 is their bounding box,
 * scored by their contrast: content mean minus their mean, clamped to 0..1 (a black object on white
 * scores about 1 - its share of the content; a mid-grey one a little under 0.5). Every other output is
 * 0, so a plain frame yields no candidate above any threshold. The shipped model has S = 320 and
 * N = 8 (N must exceed 5, or the app reads the output as [1, N, 5]).
 */
public final class Interpreter {
    private final int size;
    private final int candidates;
    private volatile boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer bytes = model.duplicate();
        bytes.rewind();
        byte[] head = new byte[Math.min(bytes.remaining(), 64)];
        bytes.get(head);
        String[] fields = new String(head, StandardCharsets.US_ASCII).trim().split("\\s+");
        if (fields.length != 3 || !fields[0].equals("CORDSTUB")) {
            throw new IllegalArgumentException("not a model: the stand-in runs only its CORDSTUB placeholder");
        }
        size = Integer.parseInt(fields[1]);
        candidates = Integer.parseInt(fields[2]);
    }

    public Tensor getInputTensor(int inputIndex) {
        return new Tensor(1, size, size, 3);
    }

    public Tensor getOutputTensor(int outputIndex) {
        return new Tensor(1, 5, candidates);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        ByteBuffer in = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer out = (ByteBuffer) outputs.get(0);
        for (int i = 0; i < 5 * candidates; i++) {
            out.putFloat(4 * i, 0f);
        }
        float[] light = new float[size * size];
        int left = size, top = size, right = -1, bottom = -1;
        for (int i = 0; i < light.length; i++) {
            light[i] = (in.getFloat(12 * i) + in.getFloat(12 * i + 4) + in.getFloat(12 * i + 8)) / 3;
            if (light[i] > 0) {
                left = Math.min(left, i % size);
                right = Math.max(right, i % size);
                top = Math.min(top, i / size);
                bottom = Math.max(bottom, i / size);
            }
        }
        if (right < 0) {
            return;
        }
        double sum = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                sum += light[y * size + x];
            }
        }
        int content = (right - left + 1) * (bottom - top + 1);
        float mean = (float) (sum / content);
        int dark = 0, x0 = size, y0 = size, x1 = -1, y1 = -1;
        double darkSum = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (light[y * size + x] < mean - 0.1f) {
                    dark++;
                    darkSum += light[y * size + x];
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (dark < Math.max(36, content / 200)) {
            return;
        }
        float[] box = {(x0 + x1 + 1) / 2f, (y0 + y1 + 1) / 2f, x1 - x0 + 1, y1 - y0 + 1,
                Math.max(0f, Math.min(1f, mean - (float) (darkSum / dark)))};
        for (int v = 0; v < box.length; v++) {
            out.putFloat(4 * v * candidates, box[v]);
        }
    }

    /** Holds nothing native; like TensorFlow Lite's, a closed Interpreter runs no more. */
    public void close() {
        closed = true;
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
