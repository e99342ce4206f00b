package androidx.camera.core;

/*
 * Stand-in for CameraX's UseCase, the common type of Preview and ImageAnalysis that
 * ProcessCameraProvider binds: the camera is a device, not served here. setBound is the stand-in's own
 * hook (no CameraX member), through which the provider starts and stops a use case.
 */
public abstract class UseCase {
    public void setBound(boolean bound) {
    }
}
