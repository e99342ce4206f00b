package androidx.core.graphics;

import android.app.NotificationChannel;

/**
 * Static helpers used by the push receivers, each wrapping a single NotificationChannel setter.
 */
public abstract class a_2 {
    public static void z(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void B(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
