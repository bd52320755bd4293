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
        NotificationChannel notificationChannel = new NotificationChannel("nachrichten", Localizer.translate("Nachrichten"), 4);
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationChannel notificationChannel2 = new NotificationChannel("anrufe", Localizer.translate("Anrufe"), 4);
        // The call channel plays no channel sound and does not vibrate.
        notificationChannel2.setSound(null, null);
        notificationChannel2.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel2);
        NotificationChannel notificationChannel3 = new NotificationChannel("gespraech", Localizer.translate("Laufendes Gespräch"), 2);
        notificationChannel3.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel3);
        NotificationChannel notificationChannel4 = new NotificationChannel("wach", Localizer.translate("Neue Nachrichten holen"), 1);
        notificationChannel4.setSound(null, null);
        notificationChannel4.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel4);
    }

    /**
     * showCall uses this for the decline and accept buttons below API level 31; the label is
     * translated before display.
     */
    public static Notification.Action buildAction(ContextWrapper contextWrapper, String str, PendingIntent pendingIntent) {
        Notification.Action build = new Notification.Action.Builder(Icon.createWithResource(contextWrapper, 2130968599), Localizer.translate(str), pendingIntent).build();
        return build;
    }

    /**
     * Ongoing notification on the wach channel; tapping it opens HauptActivity through request
     * code 7003.
     */
    public static Notification action(WerkDienst werkDienst) {
        Notification.Builder contentText = new Notification.Builder(werkDienst, "wach").setSmallIcon(2130968599).setColor(werkDienst.getColor(2130837517)).setContentTitle(Localizer.translate("Holt neue Nachrichten")).setCategory("service").setOngoing(true);
        Intent intent = new Intent(werkDienst, HauptActivity.class);
        intent.setFlags(805306368);
        PendingIntent activity = PendingIntent.getActivity(werkDienst, 7003, intent, 201326592);
        Notification build = contentText.setContentIntent(activity).build();
        return build;
    }

    /**
     * str is the caller name, used as the title and as the Person in CallStyle, and z selects
     * video wording. The activity intents use request codes 11 and 13 and the decline broadcast
     * uses 12, so each PendingIntent stays separate and keeps its own extras.
     */
    public static void showCall(ContextWrapper contextWrapper, String str, boolean z, PendingIntent pendingIntent) {
        Person build = new Person.Builder().setName(str).setImportant(true).build();
        Intent intent = new Intent(contextWrapper, HauptActivity.class);
        intent.setFlags(805306368);
        intent.putExtra("anruf", "annehmen");
        PendingIntent activity = PendingIntent.getActivity(contextWrapper, 11, intent, 201326592);
        // Without a decline intent from the caller, a broadcast to Handgriffe with the ABLEHNEN
        // action is used.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(contextWrapper, 12, new Intent(contextWrapper, Handgriffe.class).setAction("com.projectmomus.android.ABLEHNEN"), 67108864);
        }
        Notification.Builder high = new Notification.Builder(contextWrapper, "anrufe").setSmallIcon(2130968599).setColor(contextWrapper.getColor(2130837517)).setContentTitle(str).setContentText(Localizer.translate(z ? "Momus-Videoanruf" : "Momus-Anruf")).setCategory("call").setOngoing(true);
        Intent intent2 = new Intent(contextWrapper, HauptActivity.class);
        intent2.setFlags(805306368);
        intent2.putExtra("anruf", "zeigen");
        PendingIntent activity2 = PendingIntent.getActivity(contextWrapper, 13, intent2, 201326592);
        // The full-screen intent opens HauptActivity with anruf=zeigen, while the accept intent
        // carries anruf=annehmen.
        Notification.Builder fullScreenIntent = high.setFullScreenIntent(activity2, true);
        // From API level 31, CallStyle supplies the answer and decline buttons; earlier versions
        // add them as plain actions, decline first.
        if (Build.VERSION.SDK_INT >= 31) {
            fullScreenIntent.setStyle(Notification.CallStyle.forIncomingCall(build, pendingIntent, activity).setIsVideo(z));
        } else {
            fullScreenIntent.addAction(buildAction(contextWrapper, "Ablehnen", pendingIntent));
            fullScreenIntent.addAction(buildAction(contextWrapper, "Annehmen", activity));
        }
        Notification build2 = fullScreenIntent.build();
        contextWrapper.getSystemService(NotificationManager.class).notify(7001, build2);
    }
}
