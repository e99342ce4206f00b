/*
 * Static helpers that each make one call to a platform API available only from Android 8.0 (API
 * 26), so callers must check the SDK level first.
 */
package com.evtefen.cord;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.RectF;

import java.time.Duration;

public abstract class SystemCompat {
    /**
     * Resets the decode output fields that describe the result's color space and bitmap config.
     */
    public static void clearOutColorSpace(BitmapFactory.Options it) {
        it.outColorSpace = null;
    }

    public static void clearOutConfig(BitmapFactory.Options opts) {
        opts.outConfig = null;
    }

    /**
     * Only constructs the channel; it takes effect once passed to
     * NotificationManager.createNotificationChannel, and the system then keys it by this id.
     */
    public static NotificationChannel createPushChannel() {
        return new NotificationChannel("oppo_push_channel", "推送通知", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Ten minutes, i.e. 600 seconds.
     */
    public static Duration tenMinuteDuration() {
        return Duration.ofMinutes(10L);
    }

    public static void setChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("接收OPPO推送消息");
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options it) {
        it.inPreferredColorSpace = null;
    }

    /**
     * A null color space lets the decoder fall back to its default.
     */
    public static void setPreferredColorSpace(BitmapFactory.Options it, ColorSpace colorSpace) {
        it.inPreferredColorSpace = colorSpace;
    }

    /**
     * Removes the rectangle from the current clip, so later drawing skips that area until the
     * canvas state is restored.
     */
    public static void clipCanvasOut(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    /**
     * Uses a separate id from the other push channel with the same display name, so the system
     * treats them as two distinct channels.
     */
    public static NotificationChannel createCompatPushChannel() {
        return new NotificationChannel("oppo_push_channel_compat", "推送通知", NotificationManager.IMPORTANCE_DEFAULT);
    }
}
