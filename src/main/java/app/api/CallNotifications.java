/*
 * Creates the app's notification channels and builds notifications for incoming calls and for the
 * service that fetches new messages, with all visible text passed through Localizer.translate.
 * Incoming calls always use id 7001, so showCall replaces any earlier call notification and
 * cancelCall removes it. The channel ids created in createChannels are the ones the builders post
 * to and that clearMessages filters on.
 */
package app.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.projectmomus.android.Handgriffe;
import com.projectmomus.android.HauptActivity;
import com.projectmomus.android.R;
import com.projectmomus.android.WerkDienst;

import java.util.HashMap;

public abstract class CallNotifications {
    public static final HashMap notificationTags = new HashMap<>();

    public static void cancelCall(Context context) {
        context.getSystemService(NotificationManager.class).cancel(7001);
    }

    /**
     * Only active notifications on the nachrichten channel are cancelled, each by its own tag and
     * id; call and service notifications remain.
     */
    public static void clearMessages(Context context) {
        notificationTags.clear();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        StatusBarNotification[] statusBarNotificationArr = notificationManager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : statusBarNotificationArr) {
            if ("nachrichten".equals(statusBarNotification.getNotification().getChannelId())) {
                notificationManager.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
            }
        }
    }

    /**
     * Channel names are translated when the channels are created; calling this again with the same
     * ids updates the names but keeps settings the user has changed.
     */
    public static void createChannels(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel("nachrichten", Localizer.translate("Nachrichten"), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationChannel notificationChannel2 = new NotificationChannel("anrufe", Localizer.translate("Anrufe"), NotificationManager.IMPORTANCE_HIGH);
        // The call channel plays no channel sound and does not vibrate.
        notificationChannel2.setSound(null, null);
        notificationChannel2.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel2);
        NotificationChannel notificationChannel3 = new NotificationChannel("gespraech", Localizer.translate("Laufendes Gespräch"), NotificationManager.IMPORTANCE_LOW);
        notificationChannel3.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel3);
        NotificationChannel notificationChannel4 = new NotificationChannel("wach", Localizer.translate("Neue Nachrichten holen"), NotificationManager.IMPORTANCE_MIN);
        notificationChannel4.setSound(null, null);
        notificationChannel4.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel4);
    }

    /**
     * showCall uses this for the decline and accept buttons below API level 31; the label is
     * translated before display.
     */
    public static Notification.Action buildAction(ContextWrapper contextWrapper, String label, PendingIntent pendingIntent) {
        return new Notification.Action.Builder(Icon.createWithResource(contextWrapper, R.drawable.zeichen), Localizer.translate(label), pendingIntent).build();
    }

    /**
     * Ongoing notification on the wach channel; tapping it opens HauptActivity through request
     * code 7003.
     */
    public static Notification action(WerkDienst werkDienst) {
        Notification.Builder builder = new Notification.Builder(werkDienst, "wach").setSmallIcon(R.drawable.zeichen).setColor(werkDienst.getColor(R.color.akzent)).setContentTitle(Localizer.translate("Holt neue Nachrichten")).setCategory("service").setOngoing(true);
        Intent intent = new Intent(werkDienst, HauptActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activity = PendingIntent.getActivity(werkDienst, 7003, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder.setContentIntent(activity).build();
    }

    /**
     * name is the caller name, used as the title and as the Person in CallStyle, and video selects
     * video wording. The activity intents use request codes 11 and 13 and the decline broadcast
     * uses 12, so each PendingIntent stays separate and keeps its own extras.
     */
    public static void showCall(ContextWrapper contextWrapper, String name, boolean video, PendingIntent pendingIntent) {
        Person anrufer = new Person.Builder().setName(name).setImportant(true).build();
        Intent intent = new Intent(contextWrapper, HauptActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("anruf", "annehmen");
        PendingIntent annehmen = PendingIntent.getActivity(contextWrapper, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without a decline intent from the caller, a broadcast to Handgriffe with the ABLEHNEN
        // action is used.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(contextWrapper, 12, new Intent(contextWrapper, Handgriffe.class).setAction("com.projectmomus.android.ABLEHNEN"), PendingIntent.FLAG_IMMUTABLE);
        }
        Notification.Builder builder = new Notification.Builder(contextWrapper, "anrufe").setSmallIcon(R.drawable.zeichen).setColor(contextWrapper.getColor(R.color.akzent)).setContentTitle(name).setContentText(Localizer.translate(video ? "Momus-Videoanruf" : "Momus-Anruf")).setCategory("call").setOngoing(true);
        Intent intent2 = new Intent(contextWrapper, HauptActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.putExtra("anruf", "zeigen");
        PendingIntent zeigen = PendingIntent.getActivity(contextWrapper, 13, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The full-screen intent opens HauptActivity with anruf=zeigen, while the accept intent
        // carries anruf=annehmen.
        builder.setFullScreenIntent(zeigen, true);
        // From API level 31, CallStyle supplies the answer and decline buttons; earlier versions
        // add them as plain actions, decline first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(anrufer, pendingIntent, annehmen).setIsVideo(video));
        } else {
            builder.addAction(buildAction(contextWrapper, "Ablehnen", pendingIntent));
            builder.addAction(buildAction(contextWrapper, "Annehmen", annehmen));
        }
        contextWrapper.getSystemService(NotificationManager.class).notify(7001, builder.build());
    }
}
