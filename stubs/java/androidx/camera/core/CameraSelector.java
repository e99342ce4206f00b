package androidx.camera.core;

/*
 * Stand-in for CameraX's CameraSelector: the camera is a device, not served here. There is one camera,
 * the back one, whose picture is the image file that ImageAnalysis reads.
 */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
