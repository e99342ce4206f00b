package androidx.camera.core;

/*
 * Stand-in for CameraX's Camera, what ProcessCameraProvider.bindToLifecycle returns: the camera is a
 * device, not served here, and the app uses none of its members.
 */
public interface Camera {
}
