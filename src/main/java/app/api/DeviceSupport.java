/*
 * Device-wide state and helpers shared by the activity, the services and the receivers: the log,
 * the ringing of an incoming call, the screen frames that /bildschirm/bild serves while the screen
 * is shared, and the strings that travel in Message bundles between the app and its service.
 */
package app.api;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public final class DeviceSupport {
    /** Guards capturing, frameNumber and frame; notified on each new frame and at the end. */
    public static final Object frameLock = new Object();
    public static boolean capturing;
    public static int frameNumber;
    public static byte[] frame;
    public static volatile boolean screenSharing;
    public static MediaProjection projection;
    public static Ringtone ringtone;
    public static Vibrator vibrator;

    public static void log(String text, Throwable error) {
        Log.w("Momus", text, error);
    }

    public static void log(String text) {
        log(text, null);
    }

    public static void debug(String text) {
        Log.d("Momus", text);
    }

    /** Strings go into bundles as UTF-8 bytes, so any text passes as it is. */
    public static void putSecret(Context context, Bundle data, String key, String value) {
        data.putByteArray(key, value == null ? null : value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String readString(Context context, Bundle data, String key) {
        byte[] bytes = data.getByteArray(key);
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Rings with the default ringtone and vibrates until stopRinging; a running ring stays. */
    public static void startRinging(Context context) {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
        }
        if (vibrator == null) {
            vibrator = context.getSystemService(Vibrator.class);
            if (vibrator != null) vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 800}, 0));
        }
    }

    public static void stopRinging(Context context) {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
        CallNotifications.cancelCall(context);
    }

    /** Takes one captured JPEG frame; a waiting /bildschirm/bild request gets it at once. */
    public static void putFrame(byte[] jpeg) {
        synchronized (frameLock) {
            frame = jpeg;
            frameNumber++;
            frameLock.notifyAll();
        }
    }

    public static void stopScreenShare() {
        synchronized (frameLock) {
            capturing = false;
            frame = null;
            frameLock.notifyAll();
        }
        screenSharing = false;
        MediaProjection p = projection;
        projection = null;
        if (p != null) p.stop();
    }
}
