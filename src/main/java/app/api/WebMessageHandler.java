/*
 * Receives JSON requests that the page posts over a WebMessagePort and answers each one. onMessage
 * parses a request into a number "n", a command "k" and an argument array "a", and wraps the number
 * in a WebMessageSender that every branch hands its JSON reply string to. Commands prefixed
 * "geraet:" are served on the device through the activity's ComponentContainer, and all others go
 * to WerkBridge.sendRequest with the arguments as a JSON array string. The load-complete command
 * also flushes queued messages and reports liveness before its switch case replies. File picking
 * and screen capture park the sender in the container, so the answer can come after the started
 * activity returns, and a newer request cancels the parked one first.
 */
package app.api;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.audio.AudioDevices;
import app.component.ComponentContainer;
import app.component.ActionTask;
import app.remote.PushRequestTask;

import com.projectmomus.android.AnrufDienst;
import com.projectmomus.android.HauptActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback registered on the page's message port; every request runs through onMessage on whatever
 * thread the platform delivers port messages on.
 */
public final class WebMessageHandler extends WebMessagePort.WebMessageCallback {
    /**
     * Activity whose state every request reads or changes: readiness flag, pending queue, message
     * port, web view and device container. Set once in the constructor.
     */
    public final HauptActivity activity;

    public WebMessageHandler(HauptActivity hauptActivity) {
        this.activity = hauptActivity;
    }

    /**
     * Returns without any reply when the data is null or is not a JSON object, so the page gets no
     * answer for such messages.
     */
    @Override // android.webkit.WebMessagePort.WebMessageCallback
    public final void onMessage(WebMessagePort webMessagePort, WebMessage webMessage) {
        // Everything is wrapped so that checked exceptions from JSONObject.put inside the branches
        // leave through rethrow unchanged instead of being declared.
        try {
            Object jSONObject;
            // Non-string web messages give null here and are ignored.
            String data = webMessage.getData();
            if (data != null) {
                HauptActivity hauptActivity = this.activity;
                hauptActivity.getClass();
                // Parse failures are caught and turned into a Result failure object, which the
                // next step maps to null, so malformed JSON is dropped silently rather than
                // crashing the port callback.
                try {
                    jSONObject = new JSONObject(data);
                } catch (Throwable th) {
                    jSONObject = ResultKt.createFailure(th);
                }
                JSONObject jSONObject2 = (JSONObject) (jSONObject instanceof Result.Failure ? null : jSONObject);
                if (jSONObject2 != null) {
                    // A missing "n" gives 0 and a missing "k" gives an empty string; an empty
                    // command lacks the prefix and is forwarded to WerkBridge.sendRequest as ""
                    // with the arguments.
                    int optInt = jSONObject2.optInt("n");
                    String command = jSONObject2.optString("k");
                    JSONArray optJSONArray = jSONObject2.optJSONArray("a");
                    // An absent or non-array "a" becomes an empty array, so the opt lookups below
                    // return "", false or null instead of throwing.
                    if (optJSONArray == null) {
                        optJSONArray = new JSONArray();
                    }
                    // One sender per request; each branch below invokes it exactly once or parks
                    // it for later.
                    WebMessageSender webMessageSender = new WebMessageSender(hauptActivity, optInt);
                    // The load signal is handled here before prefix routing and then again by its
                    // own switch case, which sends the reply.
                    if (Intrinsics.areEqual(command, "geraet:geladen")) {
                        hauptActivity.webReady = true;
                        // Queued strings are posted through the current port and the queue is
                        // cleared afterwards in every case; when the port is null the queued
                        // strings are not posted.
                        for (String pending : (List<String>) kotlin.collections.CollectionsKt.toList(hauptActivity.pendingMessages)) {
                            WebMessagePort webMessagePort3 = hauptActivity.webMessagePort;
                            if (webMessagePort3 != null) {
                                webMessagePort3.postMessage(new WebMessage(pending));
                            }
                        }
                        hauptActivity.pendingMessages.clear();
                        // The liveness flag is set even when no messenger is present; the message
                        // (what 6, boolean "lebt") is only sent when one exists.
                        WerkBridge.alive = true;
                        if (WerkBridge.messenger != null) {
                            Message obtain = Message.obtain(null, 6);
                            obtain.getData().putBoolean("lebt", WerkBridge.alive);
                            WerkBridge.dispatch(obtain);
                        }
                    }
                    // Commands starting with "geraet:" are handled on the device, all others are forwarded.
                    if (command.startsWith("geraet:")) {
                        ComponentContainer componentContainer = hauptActivity.device;
                        // Dispatches on the string hash first, then confirms with equals so that a
                        // colliding hash falls through with break to the unknown-command error at
                        // the end.
                        switch (command.hashCode()) {
                            case -2088163647:
                                if (!command.equals("geraet:aktualisieren")) {
                                    break;
                                } else {
                                    Context context1 = (HauptActivity) componentContainer.activity;
                                    JsonCallback jsonCallback = new JsonCallback(componentContainer, webMessageSender, 1);
                                    Context applicationContext = context1.getApplicationContext();
                                    // Without permission to install packages, the per-app
                                    // unknown-sources settings screen is opened and an error
                                    // asking the user to allow installs once and tap again is
                                    // replied at once, so no download starts.
                                    if (!applicationContext.getPackageManager().canRequestPackageInstalls()) {
                                        context1.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + applicationContext.getPackageName())));
                                        JSONObject a2 = UpdateManager.errorResponse("Erlaube Momus einmal, Apps zu installieren, dann noch einmal tippen.");
                                        jsonCallback.invoke(a2);
                                        return;
                                    }
                                    // With permission the update runs as ActionTask kind 8 on the
                                    // UpdateManager executor; the reply reaches the page later
                                    // through the JsonCallback, not from this thread.
                                    UpdateManager.executor.execute(new ActionTask(8, jsonCallback, applicationContext));
                                    return;
                                }
                            case -1918458713:
                                if (!command.equals("geraet:zwischenablage")) {
                                    break;
                                } else {
                                    ClipboardManager clipboardManager = ((HauptActivity) componentContainer.activity).getSystemService(ClipboardManager.class);
                                    // Copies argument 0 as plain text labelled with the app name;
                                    // a missing argument copies an empty string.
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Momus", optJSONArray.optString(0)));
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case -1796404552:
                                if (!command.equals("geraet:datei-waehlen")) {
                                    break;
                                } else {
                                    // The kind argument chooses the picker: "bild" for one image,
                                    // "medien" for images and videos, anything else for arbitrary
                                    // documents with multiple selection.
                                    String optString = optJSONArray.optString(0);
                                    // Only one pick can be pending: an earlier parked sender first
                                    // gets {"ok":false,"abgebrochen":true} so its request is not
                                    // left unanswered, then this sender takes its place.
                                    WebMessageSender webMessageSender2 = (WebMessageSender) componentContainer.filePickCallback;
                                    if (webMessageSender2 != null) {
                                        String jSONObject3 = new JSONObject().put("ok", false).put("abgebrochen", true).toString();
                                        webMessageSender2.invoke(jSONObject3);
                                    }
                                    componentContainer.filePickCallback = webMessageSender;
                                    Intent intent;
                                    // From API 33 the system photo picker is used; "medien" there
                                    // allows min(10, platform limit) items, e.g. a limit of 100
                                    // yields 10. Older versions fall back to GET_CONTENT with
                                    // image and video MIME filters.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        if (optString.equals("bild")) {
                                            intent = new Intent("android.provider.action.PICK_IMAGES").setType("image/*");
                                        } else {
                                            if (!optString.equals("medien")) {
                                                intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                                            } else {
                                                intent = new Intent("android.provider.action.PICK_IMAGES").putExtra("android.provider.extra.PICK_IMAGES_MAX", Math.min(10, MediaStore.getPickImagesMaxLimit()));
                                            }
                                        }
                                    } else if (optString.equals("bild")) {
                                        intent = new Intent("android.intent.action.GET_CONTENT").setType("image/*").addCategory("android.intent.category.OPENABLE");
                                    } else if (!optString.equals("medien")) {
                                        intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                                    } else {
                                        intent = new Intent("android.intent.action.GET_CONTENT").setType("*/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"}).putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                                    }
                                    // Request code 31 ties the activity result back to this pick.
                                    // If no app can handle the intent, the parked sender is
                                    // cleared so a later result cannot reply to it, and an error
                                    // is sent instead.
                                    try {
                                        ((HauptActivity) componentContainer.activity).startActivityForResult(intent, 31);
                                        return;
                                    } catch (ActivityNotFoundException unused) {
                                        componentContainer.filePickCallback = null;
                                        webMessageSender.invoke(ComponentContainer.error("Auf diesem Handy gibt es keine Auswahl dafür."));
                                        return;
                                    }
                                }
                            case -1564090781:
                                if (!command.equals("geraet:verlassen")) {
                                    break;
                                } else {
                                    ((HauptActivity) componentContainer.activity).moveTaskToBack(true);
                                    // The task only moves to the back; the activity is not
                                    // finished, so the page keeps running.
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case -1216628506:
                                if (!command.equals("geraet:angaben")) {
                                    break;
                                } else {
                                    // Replies with the fixed app version string and the Android
                                    // release name.
                                    String jSONObject4 = new JSONObject().put("ok", true).put("fassung", "0.3.2").put("system", "Android " + Build.VERSION.RELEASE).toString();
                                    webMessageSender.invoke(jSONObject4);
                                    return;
                                }
                            case -1021693304:
                                if (!command.equals("geraet:anruf-lage")) {
                                    break;
                                } else {
                                    // Argument 0 is the call state object; a missing one becomes
                                    // empty, which reads as "laeuft" false and so ends the call
                                    // path.
                                    JSONObject optJSONObject = optJSONArray.optJSONObject(0);
                                    if (optJSONObject == null) {
                                        optJSONObject = new JSONObject();
                                    }
                                    Context context2 = (HauptActivity) componentContainer.activity;
                                    AudioManager audioManager = context2.getSystemService(AudioManager.class);
                                    // A running call switches audio to mode 3
                                    // (MODE_IN_COMMUNICATION). An existing service instance is
                                    // updated in place, keeping the current screen-sharing flag in
                                    // its foreground type; otherwise the service is started with
                                    // the state as a string extra "lage".
                                    if (optJSONObject.optBoolean("laeuft")) {
                                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                        AnrufDienst anrufDienst2 = AnrufDienst.instance;
                                        if (anrufDienst2 != null) {
                                            anrufDienst2.callState = optJSONObject;
                                            anrufDienst2.startForegroundCall(DeviceSupport.screenSharing);
                                            anrufDienst2.refreshNotification();
                                        } else {
                                            context2.startForegroundService(new Intent(context2, AnrufDienst.class).putExtra("lage", optJSONObject.toString()));
                                        }
                                    } else if (AnrufDienst.running || AnrufDienst.instance != null) {
                                        context2.stopService(new Intent(context2, AnrufDienst.class));
                                    }
                                    HauptActivity hauptActivity2 = (HauptActivity) componentContainer.activity;
                                    boolean optBoolean = optJSONObject.optBoolean("laeuft");
                                    boolean optBoolean2 = optJSONObject.optBoolean("video");
                                    WebView webView = hauptActivity2.webView;
                                    if (webView != null) {
                                        // During a call the renderer stays important even while
                                        // the web view is not visible, because waiving is turned
                                        // off; after the call it may be lowered again.
                                        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, !optBoolean);
                                    }
                                    // Flag 128 (FLAG_KEEP_SCREEN_ON) is held only for a running
                                    // video call and cleared in every other case.
                                    if (optBoolean && optBoolean2) {
                                        hauptActivity2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    } else {
                                        hauptActivity2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                    // Once the call ends the activity stops appearing over the
                                    // lock screen and stops waking the screen.
                                    if (!optBoolean) {
                                        hauptActivity2.setShowWhenLocked(false);
                                        hauptActivity2.setTurnScreenOn(false);
                                    }
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case -518138140:
                                if (!command.equals("geraet:klingeln")) {
                                    break;
                                } else {
                                    // Argument 0 switches ringing on or off; argument 1 carries
                                    // caller details, of which only "name" and "video" are read.
                                    boolean optBoolean3 = optJSONArray.optBoolean(0);
                                    JSONObject optJSONObject2 = optJSONArray.optJSONObject(1);
                                    if (optJSONObject2 == null) {
                                        optJSONObject2 = new JSONObject();
                                    }
                                    HauptActivity hauptActivity3 = (HauptActivity) componentContainer.activity;
                                    if (optBoolean3) {
                                        DeviceSupport.startRinging(hauptActivity3);
                                        // The incoming-call notification is shown only while the
                                        // activity is not visible; an empty name falls back to the
                                        // app name.
                                        if (!hauptActivity3.visible) {
                                            String optString2 = optJSONObject2.optString("name");
                                            CallNotifications.showCall(hauptActivity3, optString2.length() == 0 ? "Momus" : optString2, optJSONObject2.optBoolean("video"), null);
                                        }
                                    } else {
                                        // Stopping rings clears both static fields after stopping
                                        // and cancelling them, so a later start begins with fresh
                                        // objects, then removes the incoming-call notification.
                                        Ringtone ringtone = DeviceSupport.ringtone;
                                        if (ringtone != null) {
                                            ringtone.stop();
                                        }
                                        DeviceSupport.ringtone = null;
                                        Vibrator vibrator = DeviceSupport.vibrator;
                                        if (vibrator != null) {
                                            vibrator.cancel();
                                        }
                                        DeviceSupport.vibrator = null;
                                        CallNotifications.cancelCall(hauptActivity3);
                                    }
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case -439616548:
                                if (!command.equals("geraet:geladen")) {
                                    break;
                                } else {
                                    // Notification permission is requested at most once per
                                    // install: the "benachrichtigungen-gefragt" flag in prefs
                                    // "geraet" is saved before the request (code 33), so a denied
                                    // or dismissed dialog is not shown again on later loads.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        HauptActivity hauptActivity4 = (HauptActivity) componentContainer.activity;
                                        if (hauptActivity4.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                            SharedPreferences sharedPreferences = hauptActivity4.getSharedPreferences("geraet", Context.MODE_PRIVATE);
                                            if (!sharedPreferences.getBoolean("benachrichtigungen-gefragt", false)) {
                                                sharedPreferences.edit().putBoolean("benachrichtigungen-gefragt", true).apply();
                                                hauptActivity4.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 33);
                                            }
                                        }
                                    }
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case -308548138:
                                if (!command.equals("geraet:aktualisierung")) {
                                    break;
                                } else {
                                    // The update check runs as ActionTask kind 7 on the
                                    // UpdateManager executor, seeded with an ok object holding the
                                    // current version; the JsonCallback sends the reply when the
                                    // task finishes.
                                    UpdateManager.executor.execute(new ActionTask(7, new JsonCallback(componentContainer, webMessageSender, 0), new JSONObject().put("ok", true).put("fassung", "0.3.2")));
                                    return;
                                }
                            case -191116943:
                                if (!command.equals("geraet:datei-oeffnen")) {
                                    break;
                                } else {
                                    // Room id and event id from argument 0 are sent as a
                                    // two-element array to "chat:anhang-holen". The
                                    // PushRequestTask receives the container, the sender and the
                                    // original object, and the reply comes through it, not from
                                    // here.
                                    JSONObject optJSONObject3 = optJSONArray.optJSONObject(0);
                                    if (optJSONObject3 == null) {
                                        optJSONObject3 = new JSONObject();
                                    }
                                    String jSONArray = new JSONArray().put(optJSONObject3.optString("raumId")).put(optJSONObject3.optString("ereignisId")).toString();
                                    WerkBridge.sendRequest("chat:anhang-holen", jSONArray, new PushRequestTask(componentContainer, webMessageSender, optJSONObject3, 1));
                                    return;
                                }
                            case -5765603:
                                if (!command.equals("geraet:verweis")) {
                                    break;
                                } else {
                                    String optString3 = optJSONArray.optString(0);
                                    // The link is opened through the container and ok is replied
                                    // whatever the outcome of opening it.
                                    componentContainer.openLink(optString3);
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case 722245063:
                                if (!command.equals("geraet:thema")) {
                                    break;
                                } else {
                                    ((HauptActivity) componentContainer.activity).applyTheme(Intrinsics.areEqual(optJSONArray.optString(0), "hell"), true);
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case 921503076:
                                if (!command.equals("geraet:tonweg")) {
                                    break;
                                } else {
                                    // Argument 0 true routes call audio to the loudspeaker; false
                                    // prefers a headset, falling back to the earpiece.
                                    Context context3 = (HauptActivity) componentContainer.activity;
                                    boolean optBoolean4 = optJSONArray.optBoolean(0);
                                    AudioManager audioManager2 = context3.getSystemService(AudioManager.class);
                                    // Before API 31 the legacy calls are used: if a Bluetooth SCO
                                    // output (type 7 among getDevices(2), the outputs) exists and
                                    // the speaker is not wanted, speakerphone is turned off, SCO
                                    // is started if needed, and the reply is sent early.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                        if (!optBoolean4) {
                                            AudioDeviceInfo[] devices = audioManager2.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                                            for (AudioDeviceInfo device : devices) {
                                                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                                    audioManager2.setSpeakerphoneOn(false);
                                                    if (!audioManager2.isBluetoothScoOn()) {
                                                        audioManager2.startBluetoothSco();
                                                        audioManager2.setBluetoothScoOn(true);
                                                    }
                                                    webMessageSender.invoke("{\"ok\":true}");
                                                    return;
                                                }
                                            }
                                        }
                                        // Reached when the speaker is wanted or no SCO device
                                        // exists: SCO is shut down first so it does not override
                                        // the speakerphone setting applied next.
                                        if (audioManager2.isBluetoothScoOn()) {
                                            audioManager2.stopBluetoothSco();
                                            audioManager2.setBluetoothScoOn(false);
                                        }
                                        audioManager2.setSpeakerphoneOn(optBoolean4);
                                    } else {
                                        // From API 31 a communication device is chosen instead.
                                        // Speaker mode looks only for type 2, the built-in
                                        // speaker.
                                        List<AudioDeviceInfo> availableCommunicationDevices = audioManager2.getAvailableCommunicationDevices();
                                        AudioDeviceInfo audioDeviceInfo = null;
                                        if (optBoolean4) {
                                            Iterator<AudioDeviceInfo> it2 = availableCommunicationDevices.iterator();
                                            while (it2.hasNext()) {
                                                AudioDeviceInfo next = it2.next();
                                                if (next.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                                    audioDeviceInfo = next;
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Preferred device types, in order of preference.
                                            Iterator it3 = kotlin.collections.CollectionsKt.listOf(new Integer[]{AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE}).iterator();
                                            while (audioDeviceInfo == null && it3.hasNext()) {
                                                int intValue = ((Number) it3.next()).intValue();
                                                Iterator<AudioDeviceInfo> it4 = availableCommunicationDevices.iterator();
                                                while (it4.hasNext()) {
                                                    AudioDeviceInfo next2 = it4.next();
                                                    if (next2.getType() == intValue) {
                                                        audioDeviceInfo = next2;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // When nothing matches, the communication device is
                                        // cleared, which returns routing to the system default.
                                        if (audioDeviceInfo != null) {
                                            AudioDevices.select(audioManager2, audioDeviceInfo);
                                        } else {
                                            audioManager2.clearCommunicationDevice();
                                        }
                                    }
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case 1369928854:
                                if (!command.equals("geraet:einstellung")) {
                                    break;
                                } else {
                                    // A non-empty "sprache" in argument 0 is applied locally
                                    // first; the whole argument array is then forwarded to
                                    // "werk:einstellung", which answers through the sender.
                                    JSONObject optJSONObject4 = optJSONArray.optJSONObject(0);
                                    if (optJSONObject4 != null) {
                                        String optString4 = optJSONObject4.optString("sprache");
                                        if (optString4 != null) {
                                            if (optString4.length() <= 0) {
                                                optString4 = null;
                                            }
                                            if (optString4 != null) {
                                                Localizer.setLanguage(optString4);
                                            }
                                        }
                                    }
                                    String jSONArray2 = optJSONArray.toString();
                                    WerkBridge.sendRequest("werk:einstellung", jSONArray2, webMessageSender);
                                    return;
                                }
                            case 1584892423:
                                if (!command.equals("geraet:bildschirm-starten")) {
                                    break;
                                } else {
                                    // Screen sharing is refused with an error unless the call
                                    // service is running.
                                    if (!AnrufDienst.running) {
                                        webMessageSender.invoke(ComponentContainer.error("Teilen geht nur im Gespräch."));
                                        return;
                                    }
                                    // Same cancel-and-replace rule as file picking: an earlier
                                    // capture request is answered as cancelled, and the system
                                    // consent screen is started with request code 32.
                                    WebMessageSender webMessageSender3 = (WebMessageSender) componentContainer.screenCaptureCallback;
                                    if (webMessageSender3 != null) {
                                        String jSONObject5 = new JSONObject().put("ok", false).put("abgebrochen", true).toString();
                                        webMessageSender3.invoke(jSONObject5);
                                    }
                                    componentContainer.screenCaptureCallback = webMessageSender;
                                    MediaProjectionManager mediaProjectionManager = ((HauptActivity) componentContainer.activity).getSystemService(MediaProjectionManager.class);
                                    Intent createScreenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
                                    ((HauptActivity) componentContainer.activity).startActivityForResult(createScreenCaptureIntent, 32);
                                    return;
                                }
                            case 1597758291:
                                if (!command.equals("geraet:bildschirm-stoppen")) {
                                    break;
                                } else {
                                    // After sharing stops, a live call service is put back into
                                    // the foreground without sharing and its notification is
                                    // refreshed.
                                    DeviceSupport.stopScreenShare();
                                    AnrufDienst anrufDienst7 = AnrufDienst.instance;
                                    if (anrufDienst7 != null) {
                                        anrufDienst7.startForegroundCall(false);
                                        anrufDienst7.refreshNotification();
                                    }
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                            case 2142451293:
                                if (!command.equals("geraet:system-einstellungen")) {
                                    break;
                                } else {
                                    HauptActivity hauptActivity5 = (HauptActivity) componentContainer.activity;
                                    // Opens this app's notification settings page by package name;
                                    // ok is replied once the screen is started.
                                    Intent putExtra = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", ((HauptActivity) componentContainer.activity).getPackageName());
                                    hauptActivity5.startActivity(putExtra);
                                    webMessageSender.invoke("{\"ok\":true}");
                                    return;
                                }
                        }
                        // Reached by any "geraet:" command with no matching case, including hash
                        // collisions; the reply is an error naming the command.
                        webMessageSender.invoke(ComponentContainer.error("Unbekannter Auftrag: ".concat(command)));
                        return;
                    }
                    // Commands without the device prefix go to WerkBridge.sendRequest with the
                    // argument array as a string; the sender receives the answer from there.
                    String jSONArray3 = optJSONArray.toString();
                    WerkBridge.sendRequest(command, jSONArray3, webMessageSender);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, including checked JSON exceptions, so the caller
            // sees the original exception type.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throw is unchecked at compile time; the RuntimeException
        // return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
