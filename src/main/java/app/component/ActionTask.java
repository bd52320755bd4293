/*
 * Runs one of several deferred actions chosen by kind, casting target and payload to the types
 * that action expects, so a kind paired with the wrong objects fails with ClassCastException only
 * when run() is called. The actions cover wiring providers into holders and collectors, preparing
 * a thread, completing futures and task callbacks, finishing a scheduled job, checking for and
 * installing an app update, answering a WebView media permission request, and passing messages or
 * script to a service. All three fields are final, so one instance can be handed to any executor.
 * Every throwable, checked or not, leaves run() unchanged through sneakyThrow.
 */
package app.component;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Messenger;
import android.os.StrictMode;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.projectmomus.android.HauptActivity;
import com.projectmomus.android.WerkDienst;

import app.api.ApiClient;
import app.api.JsonCallback;
import app.api.UpdateInfo;
import app.api.UpdateManager;
import app.api.WebMessageSender;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.collections.ArraysKt;
import app.completion.TaskCallback;
import app.concurrent.FutureResult;
import app.concurrent.ThreadTask;
import kotlin.jvm.functions.Function1;
import app.future.AbstractResultFuture;
import app.inject.InstanceProvider;
import app.lambdas.Transforms;
import app.messaging.TaskResult;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import app.support.Priority;
import app.tasks.ResultSetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/* Führt je nach `kind` eine von mehreren zurückgestellten Aktionen aus;
   `target` ist das Objekt, an dem sie geschieht, `payload` ihr Argument. */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run(): 0 to 12 have their own cases, and every other value falls to
     * the default, which treats target as a ResultCallback.
     */
    public final int kind;
    public final Object target;
    /**
     * Its role varies with kind: usually the action's argument, but case 0 reads it as the
     * provider to install and case 8 as the Context for files and package checks.
     */
    public final Object payload;

    public ActionTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // One outer try lets every case throw checked exceptions, such as those from
        // JSONObject.put or MessageDigest.getInstance, without declaring them on run().
        try {
            switch (kind) {
                case 0: {
                    DeferredHolder holder = (DeferredHolder) target;
                    InstanceProvider provider = (InstanceProvider) payload;
                    // The holder must still point at the shared defaultScheduler; any other
                    // delegate means a provider was installed before, so a second install is
                    // rejected.
                    if (holder.delegate != DeferredHolder.defaultScheduler) {
                        throw new IllegalStateException("provide() can be called only once.");
                    }
                    Priority policy;
                    // The queued policy is taken out and the provider put in under the holder's
                    // lock, so code that synchronizes on the holder never sees one change without
                    // the other.
                    synchronized (holder) {
                        policy = holder.policy;
                        holder.policy = null;
                        holder.delegate = provider;
                    }
                    // Called only for its side effect: it throws NullPointerException when no
                    // policy was queued.
                    policy.getClass();
                    break;
                }
                case 1: {
                    ListCollector collector = (ListCollector) target;
                    InstanceProvider provider = (InstanceProvider) payload;
                    // Under the collector's lock: while result is still null the provider is
                    // queued unresolved in pending; once result exists the provider is resolved
                    // right away with get() and its instance added.
                    synchronized (collector) {
                        if (collector.result == null) {
                            collector.pending.add(provider);
                        } else {
                            collector.result.add(provider.get());
                        }
                    }
                    break;
                }
                case 2: {
                    ThreadTask task = (ThreadTask) target;
                    // Priority and StrictMode policy are set on the thread that runs this task
                    // before the payload runs, and nothing here restores them afterwards, so they
                    // stay in force for later work on the same thread.
                    android.os.Process.setThreadPriority(task.priority);
                    StrictMode.ThreadPolicy strictModePolicy = task.policy;
                    if (strictModePolicy != null) {
                        StrictMode.setThreadPolicy(strictModePolicy);
                    }
                    ((Runnable) payload).run();
                    break;
                }
                case 3: {
                    Callable<?> callable = (Callable<?>) target;
                    ResultSetter setter = (ResultSetter) payload;
                    try {
                        // Runs the callable on the current thread; whatever it throws goes to the
                        // setter as an exception instead of a value.
                        Object value = callable.call();
                        FutureResult future = (FutureResult) setter.result;
                        // Throws NullPointerException if the setter carries no future.
                        future.getClass();
                        // A null result is stored as the NULL sentinel, because a stored null
                        // would look the same as no value to the compare-and-set below.
                        Object stored = value == null ? AbstractResultFuture.NULL : value;
                        // The swap succeeds only while the future still holds null, so if it
                        // already has a value, the new one is dropped and complete() is not called
                        // again.
                        if (AbstractResultFuture.ATOMIC_HELPER.casValue(future, null, stored)) {
                            AbstractResultFuture.complete(future);
                        }
                    } catch (Exception e) {
                        setter.setException(e);
                    }
                    break;
                }
                case 4: {
                    TaskCallback callback =
                            (TaskCallback) payload;
                    FirebaseMessaging firebaseMessaging =
                            (FirebaseMessaging) target;
                    try {
                        // The token from blockingGetToken() completes the callback; an exception
                        // is reported through the callback's source rather than thrown from run().
                        callback.setResult(firebaseMessaging.blockingGetToken());
                    } catch (Exception e) {
                        callback.source.setException(e);
                    }
                    break;
                }
                case 5: {
                    TaskCallback callback =
                            (TaskCallback) payload;
                    TaskResult taskResult =
                            (TaskResult) target;
                    try {
                        // Same pattern as case 4, with the value computed by the TaskResult.
                        callback.setResult(taskResult.compute());
                    } catch (Exception e) {
                        callback.source.setException(e);
                    }
                    break;
                }
                case 6: {
                    JobInfoSchedulerService service =
                            (JobInfoSchedulerService) target;
                    // Passing false tells the job scheduler the job is done and should not be
                    // rescheduled.
                    service.jobFinished(
                            (JobParameters) payload,
                            false);
                    break;
                }
                case 7: {
                    java.lang.Object result;
                    // Fetches the latest update info on the calling thread; null means it could
                    // not be fetched.
                    final UpdateInfo info = UpdateManager.fetchManifest();
                    final JSONObject r = (JSONObject) payload;
                    // The payload object is filled in place and handed on, since put() returns the
                    // same object. With no info it gets ok=false and a message; otherwise it gets
                    // neu set to versionName only when versionCode exceeds 40, for example 41
                    // gives the name and 40 gives JSON null. The else branch never sets ok.
                    if (info == null)
                        result = r.put(
                                "ok",
                                false
                        ).put(
                                "fehler",
                                "Die Website ist gerade nicht erreichbar."
                        );
                    else
                        result = r.put(
                                "neu",
                                info.versionCode > 40
                                        ? info.versionName
                                        : JSONObject.NULL
                        );

                    Intrinsics.checkNotNull(result);

                    ((JsonCallback) target).invoke((JSONObject) result);
                    break;
                }
                case 8: {
                    final UpdateInfo info = UpdateManager.fetchManifest();
                    final JsonCallback callback = (JsonCallback) target;
                    // Exactly one callback is made per run: an error when the info is missing, up
                    // to date when versionCode is at most 40, and otherwise the result of
                    // download, check and install.
                    if (info == null) {
                        final JSONObject r = UpdateManager.errorResponse("Die Website ist gerade nicht erreichbar.");
                        Intrinsics.checkNotNullExpressionValue(r, "fehler(...)");
                        callback.invoke(r);
                    } else if (info.versionCode <= 40) {
                        final JSONObject r = new JSONObject().put("ok", true).put("aktuell", true);
                        Intrinsics.checkNotNullExpressionValue(r, "put(...)");
                        callback.invoke(r);
                    } else {
                        final Context ctx = (Context) payload;
                        // A fixed file name in the cache directory, so every attempt overwrites
                        // the file from the previous one.
                        final File file = new File(ctx.getCacheDir(), "update-neu.apk");
                        // Die Prüfsumme entsteht beim Laden, Block für Block.
                        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        // A null connection skips the whole check block, leaving geprueft null and
                        // ending in the load-or-check error.
                        final URLConnection conn = UpdateManager.openConnection(ApiClient.adresse(
                                "https://updates.example/downloads/android/".concat(info.fileName)));
                        final Unit unit = Unit.INSTANCE;
                        // Stays null unless every check below passes; only then does the labeled
                        // break leave the block with the file kept.
                        File geprueft = null;
                        pruefung: {
                            if (conn != null) {
                                Object geladen;
                                try {
                                    final InputStream strm = conn.getInputStream();
                                    try {
                                        final FileOutputStream f = new FileOutputStream(file);
                                        try {
                                            //  Lesen, prüfen, schreiben, in einem Zug.
                                            final byte[] puffer = new byte[65536];
                                            while (true) {
                                                // Reads up to 64 KiB per pass until read() returns
                                                // -1; each chunk goes into the hash and the file in
                                                // the same order, so the digest covers exactly the
                                                // bytes written.
                                                int n = strm.read(puffer);
                                                if (n < 0) {
                                                    break;
                                                }
                                                sha.update(puffer, 0, n);
                                                f.write(puffer, 0, n);
                                            }
                                        } catch (Throwable e) {
                                            // On failure the output is closed with the cause
                                            // passed along and the error rethrown, so the stream
                                            // handler below closes the input as well.
                                            CloseableKt.closeFinally(f, e);
                                            throw e;
                                        }
                                        CloseableKt.closeFinally(f, null);
                                    } catch (Throwable e) {
                                        CloseableKt.closeFinally(strm, e);
                                        throw e;
                                    }
                                    CloseableKt.closeFinally(strm, null);
                                    // The unit value marks a complete download; any throwable is
                                    // wrapped as a FailedResult instead, which skips the checks
                                    // and reaches the delete.
                                    geladen = unit;
                                } catch (Throwable e) {
                                    geladen = ResultKt.createFailure(e);
                                }
                                if (!(geladen instanceof Result.Failure)) {
                                    // The digest is taken only after the whole stream was read, so
                                    // it matches the saved file.
                                    final byte[] summe = sha.digest();
                                    Intrinsics.checkNotNullExpressionValue(summe, "digest(...)");
                                    // The digest string must equal the sha256 from the update
                                    // info; a mismatch leaves the checks and deletes the file.
                                    if (Intrinsics.areEqual(
                                            ArraysKt.joinToString(summe, "", "", "", -1, "...", new Transforms(2)),
                                            info.sha256)) {
                                        // Die neue Fassung muß dasselbe Paket sein und dieselben Unterzeichner
                                        // haben wie die laufende.
                                        final PackageManager pm = ctx.getPackageManager();
                                        // Reads the downloaded archive's package name and signers;
                                        // a null result, for a file that cannot be parsed, fails
                                        // the check.
                                        final PackageInfo ziel = pm.getPackageArchiveInfo(file.getPath(),
                                                PackageManager.GET_SIGNING_CERTIFICATES);
                                        if (ziel != null && Intrinsics.areEqual(ziel.packageName, ctx.getPackageName())) {
                                            final SigningInfo zeichen = ziel.signingInfo;
                                            if (zeichen != null) {
                                                final Signature[] neu = zeichen.getApkContentsSigners();
                                                if (neu != null) {
                                                    // Each signer becomes the string form of its
                                                    // certificate's SHA-256, in the order the platform
                                                    // returns them.
                                                    final ArrayList<String> neueUrkunden = new ArrayList<>(neu.length);
                                                    for (Signature u : neu) {
                                                        final byte[] abdruck = MessageDigest.getInstance("SHA-256")
                                                                .digest(u.toByteArray());
                                                        Intrinsics.checkNotNullExpressionValue(abdruck, "digest(...)");
                                                        neueUrkunden.add(ArraysKt.joinToString(abdruck, "", "", "", -1, "...",
                                                                new Transforms(2)));
                                                    }
                                                    // The installed app's signers go through the same
                                                    // conversion, so both lists can be compared
                                                    // directly.
                                                    final SigningInfo alteZeichen = pm.getPackageInfo(ctx.getPackageName(),
                                                            PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                                                    if (alteZeichen != null) {
                                                        final Signature[] alt = alteZeichen.getApkContentsSigners();
                                                        if (alt != null) {
                                                            final ArrayList<String> alteUrkunden = new ArrayList<>(alt.length);
                                                            for (Signature u : alt) {
                                                                final byte[] abdruck = MessageDigest.getInstance("SHA-256")
                                                                        .digest(u.toByteArray());
                                                                Intrinsics.checkNotNullExpressionValue(abdruck, "digest(...)");
                                                                alteUrkunden.add(ArraysKt.joinToString(abdruck, "", "", "", -1, "...",
                                                                        new Transforms(2)));
                                                            }
                                                            // List equality depends on order and count, so both
                                                            // sets of signers must match one for one, and one of
                                                            // them must also equal the certificate hash from the
                                                            // update info.
                                                            if (neueUrkunden.equals(alteUrkunden)
                                                                    && neueUrkunden.contains(info.certificateHash)) {
                                                                geprueft = file;
                                                                break pruefung;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Reached after a download failure or any failed check, so no
                                // unchecked file stays in the cache.
                                file.delete();
                            }
                        }
                        // Null here means the download, the hash, the package name or the signers
                        // failed.
                        if (geprueft == null) {
                            final JSONObject r = UpdateManager.errorResponse("Die neue Fassung ließ sich nicht laden oder prüfen.");
                            Intrinsics.checkNotNullExpressionValue(r, "fehler(...)");
                            callback.invoke(r);
                        } else {
                            Object s;
                            try {
                                // A throw from install becomes a FailedResult, so it is reported
                                // through the callback instead of escaping run().
                                UpdateManager.installApk(
                                        ctx,
                                        geprueft
                                );
                                s = unit;
                            } catch (Throwable e) {
                                s = ResultKt.createFailure(e);
                            }
                            if (!(s instanceof Result.Failure)) {
                                final JSONObject r = new JSONObject().put("ok", true);
                                Intrinsics.checkNotNullExpressionValue(r, "put(...)");
                                callback.invoke(r);
                            }

                            // After a failed install the callback gets the exception's message, or
                            // a fixed text when the message is null.
                            final java.lang.Throwable er = s instanceof Result.Failure ? ((Result.Failure) s).exception : null;
                            if (er != null) {
                                final String t = er.getMessage();
                                JSONObject e =
                                        UpdateManager.errorResponse(t == null
                                                ? "Android hat nicht installiert."
                                                : t);
                                Intrinsics.checkNotNullExpressionValue(e, "fehler(...)");
                                callback.invoke(e);
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    ((WebMessageSender) target).invoke(
                            (String) payload
                    );
                    break;
                }
                case 10: {
                    final HauptActivity activity = (HauptActivity) target;
                    // Throws NullPointerException if no activity was given.
                    activity.getClass();
                    final PermissionRequest anfrage = (PermissionRequest) payload;
                    final String urprung = anfrage.getOrigin().toString();
                    Intrinsics.checkNotNullExpressionValue(urprung, "toString(...)");
                    //  Schrägstriche am Ende zählen nicht zum Ursprung.
                    int ende = urprung.length();
                    while (ende > 0 && urprung.charAt(ende - 1) == '/')
                        ende--;
                    final CharSequence quelle = urprung.subSequence(0, ende);
                    // Any other origin, including another scheme or port, is denied at once.
                    if (!Intrinsics.areEqual(quelle.toString(), "https://app.momus.localhost"))
                        anfrage.deny();
                    else {
                        final String[] geber = anfrage.getResources();
                        Intrinsics.checkNotNullExpressionValue(geber, "getResources(...)");
                        //  Nur Mikrofon und Kamera werden überhaupt erwogen.
                        final ArrayList<String> gewollt = new ArrayList<>();
                        for (String g : geber)
                            if (Intrinsics.areEqual(g, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                    || Intrinsics.areEqual(g, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                                gewollt.add(g);
                        if (gewollt.isEmpty())
                            anfrage.deny();
                        else {
                            final ArrayList<String> rechte = new ArrayList<>(gewollt.size());
                            for (String g : gewollt) {
                                Intrinsics.checkNotNull(g);
                                // Each wanted resource maps to its Android permission; anything
                                // not audio capture must be video capture, because the filter
                                // above let only those two through.
                                rechte.add(Intrinsics.areEqual(g, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                        ? "android.permission.RECORD_AUDIO" : "android.permission.CAMERA");
                            }
                            final ArrayList<String> bedarf = new ArrayList<>();
                            // Only permissions not yet held are requested, so when all are granted
                            // the web request is answered without a prompt.
                            for (String recht : rechte)
                                if (activity.checkSelfPermission(recht) != PackageManager.PERMISSION_GRANTED)
                                    bedarf.add(recht);
                            //  Alle Rechte schon erteilt? Dann gleich freigeben.
                            if (bedarf.isEmpty())
                                anfrage.grant(
                                        gewollt
                                                .toArray(new String[0])
                                );
                            else {
                                //  Noch nicht erlaubt? Dann fragen!
                                //  Eine noch offene frühere Anfrage wird abgelehnt.
                                final Pair offen = activity.pendingPermission;
                                // The activity keeps one open request, so the earlier one is
                                // denied before it is replaced and is never left unanswered.
                                if (offen != null) {
                                    final PermissionRequest alt = (PermissionRequest) offen.getFirst();
                                    if (alt != null)
                                        alt.deny();
                                }

                                // The web resource names, not the Android permissions, are saved
                                // with the request so it can be granted with them once the
                                // permission result arrives for request code 41.
                                activity.pendingPermission = new Pair(anfrage, gewollt);
                                activity.requestPermissions(
                                        bedarf.toArray(new String[0]),
                                        41);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    WerkDienst service = (WerkDienst) target;
                    service.messengers.remove(
                            (Messenger) payload
                    );
                    // After removing the messenger the catchingUp flag is cleared.
                    service.catchingUp = false;
                    break;
                }
                case 12: {
                    final WebView wv = ((WerkDienst) target).webView;
                    // With no WebView the script is dropped; no result callback is passed, so its
                    // value is ignored.
                    if (wv != null)
                        wv.evaluateJavascript(
                                (String) payload,
                                null
                        );
                    break;
                }
                // Any kind not handled above passes the payload to the target as a ResultCallback.
                default: {
                    ((Function1) target).invoke(payload);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached; it only lets the compiler
            // see that the catch block ends.
            throw sneakyThrow(thrown);
        }
    }

    /* Reicht auch geprüfte Ausnahmen unverändert an den Aufrufer weiter. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and T is inferred as RuntimeException at the call, so the
        // compiler accepts it while the original throwable, checked or not, is rethrown unwrapped.
        throw (T) thrown;
    }
}
