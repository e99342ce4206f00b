/*
 * Routes two kinds of framework callbacks to static handlers on the stored activity: CameraX
 * image-analysis frames and activity-result launcher results. Each route casts the activity to a
 * different class.
 */
package com.evtefen.cord;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.util.Map;

public final class CameraResultCallback implements ImageAnalysis.Analyzer, ActivityResultCallback {
    public final AppCompatActivity activity;

    public CameraResultCallback(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void analyze(ImageProxy imageProxy) {
        // This cast requires a MainActivity; using an instance built with any other activity as
        // the analyzer throws ClassCastException on the first frame.
        MainActivity.processImageProxy((MainActivity) this.activity, imageProxy);
    }

    @Override
    public final void onActivityResult(Object result) {
        // The callback is raw, so the result arrives as Object and is cast to Map, and the
        // activity must be a MainNewActivity.
        MainNewActivity.onPermissionResult((MainNewActivity) this.activity, (Map) result);
    }
}
