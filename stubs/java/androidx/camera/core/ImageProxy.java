package androidx.camera.core;

import java.nio.ByteBuffer;

/*
 * Stand-in for CameraX's ImageProxy, one camera frame: the camera is a device, not served here.
 * ImageAnalysis makes the frames (one RGBA_8888 plane, tightly packed); close() lets the next one come.
 */
public interface ImageProxy {
    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
