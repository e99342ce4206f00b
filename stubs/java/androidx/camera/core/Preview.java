package androidx.camera.core;

/*
 * Stand-in for CameraX's Preview: the camera is a device, not served here. No surface is drawn; the
 * picture reaches the app only through ImageAnalysis.
 */
public final class Preview extends UseCase {
    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
