/*
 * Foreground service of a running call: it keeps the call alive on the "gespraech" channel with
 * the call state that the page reports (extra "lage"), and while the screen is shared it turns
 * the captured screen into the JPEG frames that /bildschirm/bild serves. When it stops, the call
 * has ended and the audio mode goes back to normal.
 */
package com.projectmomus.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import app.api.DeviceSupport;
import app.api.Localizer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Each start may carry the call state as a JSON string extra, and it replaces callState only when
 * it parses, so a bad or missing extra keeps the old state. onStartCommand, startForegroundCall
 * and refreshNotification all post the same notification under id 7002, so later calls just redraw
 * it. HauptActivity reaches startScreenShare through the static instance, which works only once
 * the service has been created. That method switches the service to the media-projection type
 * first, then connects projection, ImageReader and virtual display, all on the main looper.
 * running, instance and the DeviceSupport fields are static state shared with other classes, and
 * onDestroy resets them.
 */
public final class AnrufDienst extends Service {
    public static boolean running;
    public static AnrufDienst instance;

    public JSONObject callState = new JSONObject();
    private ImageReader reader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String lage = intent == null ? null : intent.getStringExtra("lage");
        if (lage != null) {
            try {
                callState = new JSONObject(lage);
            } catch (Exception e) {
                // unlesbare Lage: die bisherige bleibt
            }
        }
        running = true;
        startForegroundCall(DeviceSupport.screenSharing);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        DeviceSupport.stopScreenShare();
        if (reader != null) reader.close();
        running = false;
        getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL);
        // Clears the static reference only if it still points here, so a newer instance that has
        // already registered itself is not lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Im Vordergrund als Gespräch, beim Teilen des Bildschirms auch als Bildschirmaufnahme. */
    public void startForegroundCall(boolean screenSharing) {
        DeviceSupport.screenSharing = screenSharing;
        // The phone-call type is always set; the media-projection bit is added only while sharing,
        // so the same call also switches the type back when sharing ends.
        int art = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                | (screenSharing ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        startForeground(7002, buildNotification(), art);
    }

    public void refreshNotification() {
        getSystemService(NotificationManager.class).notify(7002, buildNotification());
    }

    private Notification buildNotification() {
        String name = callState.optString("name");
        int startFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // These two intents differ only in an extra, which Intent equality ignores, so the
        // separate request codes 14 and 15 below keep the two PendingIntents from replacing each
        // other.
        Intent zeigen = new Intent(this, HauptActivity.class).setFlags(startFlags).putExtra("anruf", "zeigen");
        Intent auflegen = new Intent(this, HauptActivity.class).setFlags(startFlags).putExtra("anruf", "auflegen");
        return new Notification.Builder(this, "gespraech").setSmallIcon(R.drawable.zeichen).setColor(getColor(R.color.akzent))
                .setContentTitle(name.isEmpty() ? Localizer.translate("Laufendes Gespräch") : name)
                .setContentText(Localizer.translate(callState.optBoolean("video") ? "Videoanruf" : "Anruf"))
                .setCategory("call").setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 14, zeigen, pendingFlags))
                .addAction(new Notification.Action.Builder(null, Localizer.translate("Auflegen"),
                        PendingIntent.getActivity(this, 15, auflegen, pendingFlags)).build())
                .build();
    }

    /** Nimmt mit der Zustimmung aus resultCode und data den Bildschirm als Bilder auf. */
    public void startScreenShare(int resultCode, Intent data) {
        // Runs before getMediaProjection so the service is already a media-projection foreground
        // service when the projection is requested.
        startForegroundCall(true);
        refreshNotification();
        MediaProjection projektion = getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data);
        // Under frameLock, any frame left from an earlier share is dropped, so stale images are
        // not served while the new capture starts.
        synchronized (DeviceSupport.frameLock) {
            DeviceSupport.capturing = true;
            DeviceSupport.frame = null;
        }
        // A null projection, for example when consent was refused, returns before any reader or
        // display is created.
        if (projektion == null) return;
        DeviceSupport.projection = projektion;
        Handler main = new Handler(Looper.getMainLooper());
        // The system can end the projection on its own, for example from its cast controls; this
        // callback then runs the same teardown.
        projektion.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                DeviceSupport.stopScreenShare();
            }
        }, main);
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Captures at half the screen size, at least 1 px per side; a 1080 x 2400 screen gives 540
        // x 1200.
        int breite = Math.max(1, m.widthPixels / 2);
        int hoehe = Math.max(1, m.heightPixels / 2);
        // With at most 2 images and acquireLatestImage, older frames are skipped when JPEG
        // encoding falls behind.
        reader = ImageReader.newInstance(breite, hoehe, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            // try-with-resources closes each Image; an unclosed one would keep one of the reader's
            // two slots and stall the capture.
            try (Image bild = r.acquireLatestImage()) {
                if (bild == null) return;
                Image.Plane ebene = bild.getPlanes()[0];
                ByteBuffer puffer = ebene.getBuffer();
                // Rows can be padded, so the bitmap is made as wide as the row stride in pixels; a
                // stride of 2176 bytes at 4 bytes per pixel gives 544 columns, which the crop
                // below cuts back to 540.
                int zeile = ebene.getRowStride() / ebene.getPixelStride();
                Bitmap bitmap = Bitmap.createBitmap(zeile, hoehe, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(puffer);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Only the visible breite x hoehe area is compressed, at JPEG quality 70.
                Bitmap.createBitmap(bitmap, 0, 0, breite, hoehe).compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
                DeviceSupport.putFrame(jpeg.toByteArray());
            }
        }, main);
        // AUTO_MIRROR mirrors the default display onto this virtual display, whose surface is the
        // reader, so each screen update produces an image for the listener.
        projektion.createVirtualDisplay("momus-teilen", breite, hoehe, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, main);
    }
}
