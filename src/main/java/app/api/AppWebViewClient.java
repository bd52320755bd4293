/*
 * Serves two WebView pages from one client, switching every callback on kind: 0 is the
 * HauptActivity UI page, and any other value is the chat engine page in WerkDienst, with context
 * cast to the matching class. When a page finishes loading, the UI page gets a fresh message
 * channel and the activity payload, while the engine page gets a setup call carrying its stored
 * key and backup. Requests to each page's own localhost origin are answered locally from assets,
 * stored files or the latest captured screen frame. When a renderer dies, the UI page is rebuilt
 * at once, while the engine's waiting requests are failed and a follow-up task is posted for three
 * seconds later.
 */
package app.api;

import android.content.ContextWrapper;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.component.ActionTask;
import app.component.ComponentContainer;

import com.projectmomus.android.HauptActivity;
import com.projectmomus.android.WerkDienst;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import storage.KeyValueStore;

/**
 * Web view client for the UI page of {@link HauptActivity} (kind 0) and for the chat engine page
 * running inside {@link WerkDienst} (any other kind).
 */
public final class AppWebViewClient extends WebViewClient {
    /**
     * Chooses the branch in every callback: 0 for the UI page, any other value for the engine
     * page.
     */
    public final int kind;
    /**
     * Must be a HauptActivity when kind is 0 and a WerkDienst otherwise, or the casts in the
     * callbacks throw ClassCastException.
     */
    public final ContextWrapper context;

    public AppWebViewClient(ContextWrapper context, int kind) {
        super();
        this.kind = kind;
        this.context = context;
    }

    /**
     * Acts only when the finished URL starts with the page's own origin; any other URL finishes
     * with no action. Checked exceptions such as the JSONException from put are passed on
     * unchanged through rethrow.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        try {
            switch (this.kind) {
                case 0:
                    if (url.startsWith("https://app.momus.localhost")) {
                        HauptActivity activity = (HauptActivity) this.context;
                        // Port 0 stays in the app and delivers its callbacks on activity.handler;
                        // port 1 is transferred to the page inside a message named momus-port,
                        // addressed only to the app origin.
                        WebMessagePort[] ports = view.createWebMessageChannel();
                        WebMessagePort appPort = ports[0];
                        WebMessagePort pagePort = ports[1];
                        appPort.setWebMessageCallback(new WebMessageHandler(activity), activity.handler);
                        view.postWebMessage(new WebMessage("momus-port", new WebMessagePort[]{pagePort}),
                                Uri.parse("https://app.momus.localhost"));
                        // Each load that reaches this point replaces any port kept from an earlier
                        // load.
                        activity.webMessagePort = appPort;
                        activity.sendToWeb("fenster:raender", activity.payload.toString());
                    }
                    return;
                default:
                    if (url.startsWith("https://werk.momus.localhost")) {
                        WerkDienst dienst = (WerkDienst) this.context;
                        JSONObject config = new JSONObject().put("homeserver", "https://chat.homeserver.example");
                        KeyValueStore ablage = dienst.storage;
                        // The key is read on every load and generated only when absent, so later
                        // loads hand the page the same stored value.
                        String schluessel = ablage.get("speicher");
                        if (schluessel == null) {
                            // First start: create and persist a random 32-byte key.
                            byte[] bytes = new byte[32];
                            new SecureRandom().nextBytes(bytes);
                            // With NO_WRAP, the 32 random bytes become one 44-character Base64
                            // line with no newline, stored and sent as a single string.
                            schluessel = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            ablage.put("speicher", schluessel);
                        }
                        JSONObject withKey = config.put("schluessel", schluessel);
                        Object sicherung = ablage.get("sicherung");
                        // put returns the same object, so config, withKey and this chain are one
                        // JSON object, inserted into the call through its toString. A missing
                        // backup becomes JSONObject.NULL, so the sicherung key is present as null
                        // rather than left out; status also starts as null.
                        String script = "window.__momusWerk.einrichten(" + withKey.put("sicherung",
                                sicherung == null ? JSONObject.NULL : sicherung).put("status", JSONObject.NULL)
                                .put("wasm", "https://werk.momus.localhost/js/pkg/matrix_sdk_crypto_wasm_bg.wasm")
                                .put("feed", "#neuigkeiten:homeserver.example").put("geraetename", "Momus Android")
                                .put("nachholen", true) + ")";
                        // The script is not run here but handed to the service's main handler as
                        // an ActionTask of kind 12.
                        dienst.mainHandler.post(new ActionTask(12, dienst, script));
                    }
                    return;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Both branches return true, telling WebView the app has handled the lost renderer so the app
     * process is not terminated; the dead view must not be used again.
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            switch (this.kind) {
                case 0:
                    {
                        DeviceSupport.log("Oberfl\u00e4che abgest\u00fcrzt (Absturz: " + detail.didCrash()
                                + "), wird neu geladen", null);
                        HauptActivity activity = (HauptActivity) this.context;
                        ViewGroup wurzel = activity.wurzel;
                        // The view leaves the layout before destroy, and every activity field tied
                        // to it is cleared, so no old port or ready flag survives into the WebView
                        // that loadWebView creates.
                        wurzel.removeView(view);
                        view.destroy();
                        activity.webView = null;
                        activity.webMessagePort = null;
                        activity.webReady = false;
                        activity.loadWebView();
                        return true;
                    }
                default:
                    {
                        DeviceSupport.log("Werk abgest\u00fcrzt (Absturz: " + detail.didCrash()
                                + "), wird neu gestartet", null);
                        WerkDienst dienst = (WerkDienst) this.context;
                        // State is reset before anyone is told, so ready is false and werkFehler
                        // already holds the error text when the callbacks and the broadcast run.
                        dienst.webView = null;
                        view.destroy();
                        dienst.ready = false;
                        dienst.verbunden = false;
                        dienst.werkFehler = "Das Chat-Werk ist abgest\u00fcrzt und wird neu gestartet.";
                        ConcurrentHashMap pendingRequests = dienst.pendingRequests;
                        // Fail every request that is still waiting for the crashed engine.
                        for (Object next : pendingRequests.values()) {
                            kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) next;
                            // Each reply has the shape {"ok":false,"fehler":<werkFehler>}, the same
                            // shape TimeoutTask uses for a request that got no answer.
                            String json = new JSONObject().put("ok", false).put("fehler", dienst.werkFehler).toString();
                            callback.invoke(json);
                        }
                        // Emptied only after every waiting entry has been given its failure reply.
                        pendingRequests.clear();
                        String fehler = new JSONObject().put("fehler", dienst.werkFehler).toString();
                        // Listeners receive the same error text under chat:werk-fehler.
                        dienst.broadcast("chat:werk-fehler", fehler);
                        // WerkTask of kind 3 runs 3000 ms later on the main handler instead of
                        // immediately.
                        dienst.mainHandler.postDelayed(new WerkTask(dienst, 3), 3000L);
                        return true;
                    }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * WebView calls this on a background thread, which is why the frame branch may block in wait.
     * A null return lets WebView load the request itself; a response object answers it locally.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest anfrage) {
        try {
            switch (this.kind) {
                case 0:
                    {
                        Uri url = anfrage.getUrl();
                        WebResourceResponse webResourceResponse;
                        // For the UI page, only https on its own host is answered from the app;
                        // any other scheme or host receives a 404 response.
                        if ("https".equals(url.getScheme()) && "app.momus.localhost".equals(url.getHost())) {
                            String path = url.getPath();
                            // A URL with no path is treated as the root, which the asset branch
                            // below maps to index.html.
                            if (path == null) {
                                path = "/";
                            }
                            // The /medien/ and /ablage/ prefixes select the media or storage
                            // directory; serveFile gets that directory, the path after
                            // substringAfter and the original request.
                            if (path.startsWith("/medien/")) {
                                HauptActivity activity = (HauptActivity) this.context;
                                webResourceResponse = HauptActivity.serveFile(activity, MediaFiles.mediaDir(activity),
                                        kotlin.text.StringsKt.substringAfter(path, "/medien/", path), anfrage);
                            } else if (path.startsWith("/ablage/")) {
                                HauptActivity activity = (HauptActivity) this.context;
                                webResourceResponse = HauptActivity.serveFile(activity,
                                        MediaFiles.storageDir(activity), kotlin.text.StringsKt.substringAfter(path, "/ablage/", path), anfrage);
                            } else if (path.equals("/bildschirm/bild")) {
                                // nach is the last frame number the page already has; when it is
                                // missing or toIntOrNull yields null, since is 0 and any captured
                                // frame counts as newer.
                                String after = url.getQueryParameter("nach");
                                int since;
                                Integer parsed;
                                if (after != null && (parsed = kotlin.text.StringsKt.toIntOrNull(after)) != null) {
                                    since = parsed;
                                } else {
                                    since = 0;
                                }
                                Object lock = DeviceSupport.frameLock;
                                // Holding frameLock keeps capturing, frameNumber and frame
                                // consistent while they are read; wait releases the lock while
                                // sleeping and returns early if the lock is notified.
                                synchronized (lock) {
                                    // Capture being off is checked both before and after the wait,
                                    // so capture stopping during the wait also yields 410.
                                    if (!DeviceSupport.capturing) {
                                        webResourceResponse = WebResponses.status(410);
                                    } else {
                                        // Wait up to a second for a frame newer than the one the page already has.
                                        if (DeviceSupport.frameNumber <= since) {
                                            // A single timed wait, not a loop: after a wakeup or
                                            // the one-second timeout the state is checked once
                                            // more and the request is answered.
                                            lock.wait(1000L);
                                        }
                                        if (!DeviceSupport.capturing) {
                                            webResourceResponse = WebResponses.status(410);
                                        } else {
                                            byte[] frame = DeviceSupport.frame;
                                            // Example: with nach=41 and frameNumber 42, the JPEG
                                            // is returned with header X-Momus-Folge 42; if
                                            // frameNumber is still 41 after the wait, the answer
                                            // is 204 with no body.
                                            if (DeviceSupport.frameNumber > since && frame != null) {
                                                String number = String.valueOf(DeviceSupport.frameNumber);
                                                Map headers = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("X-Momus-Folge", number));
                                                webResourceResponse = new WebResourceResponse("image/jpeg", null, 200,
                                                        "OK", WebResponses.headers(headers),
                                                        new ByteArrayInputStream(frame));
                                            } else {
                                                webResourceResponse = WebResponses.status(204);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Every other path is an asset from ui, with the root as
                                // index.html; the policy string limits scripts, styles, fonts and
                                // connections to the page's own origin and images and media to it
                                // plus blob and data sources.
                                webResourceResponse = WebResponses.asset((HauptActivity) this.context, "ui",
                                        path.equals("/") ? "index.html" : path,
                                        "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' blob: data:; media-src 'self' blob:; connect-src 'self'; font-src 'self'; base-uri 'none'; form-action 'none'");
                            }
                        } else {
                            webResourceResponse = WebResponses.status(404);
                        }
                        return webResourceResponse;
                    }
                default:
                    {
                        // For the engine page, requests to any other scheme or host return null
                        // and go to the network, such as the homeserver connections its policy
                        // allows.
                        Uri url = anfrage.getUrl();
                        boolean a = "https".equals(url.getScheme());
                        WebResourceResponse webResourceResponse = null;
                        if (a && "werk.momus.localhost".equals(url.getHost())) {
                            String path = url.getPath();
                            if (path == null) {
                                path = "";
                            }
                            boolean startsWith = path.startsWith("/ablage/");
                            WerkDienst dienst = (WerkDienst) this.context;
                            if (startsWith) {
                                String name = kotlin.text.StringsKt.substringAfter(path, "/ablage/", path);
                                // Names rejected by MediaFiles.isValidName get 404 before any File
                                // is built.
                                if (!MediaFiles.isValidName(name)) {
                                    webResourceResponse = WebResponses.status(404);
                                } else {
                                    File file = new File(MediaFiles.storageDir(dienst), name);
                                    // Unlike the UI branch, the file is served directly with a
                                    // type from MediaFiles.mimeType, and the request is not passed
                                    // on.
                                    webResourceResponse = WebResponses.file(file, MediaFiles.mimeType(file), null);
                                }
                            } else {
                                // Remaining paths, including an empty one, are looked up in the
                                // werk assets; this policy also allows WebAssembly compilation and
                                // connections to the homeserver.
                                webResourceResponse = WebResponses.asset(dienst, "werk", path,
                                        "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; connect-src 'self' https://chat.homeserver.example; base-uri 'none'; form-action 'none'");
                            }
                        }
                        return webResourceResponse;
                    }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Returning false lets the WebView navigate and true cancels the navigation. The UI page keeps
     * navigations to its own host and hands every other URL to ComponentContainer.openLink, while
     * the engine page cancels every navigation.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest anfrage) {
        switch (this.kind) {
            case 0:
                {
                    Uri uri = anfrage.getUrl();
                    boolean z;
                    // Only the host is compared, so any scheme on this host stays inside the
                    // WebView.
                    if ("app.momus.localhost".equals(uri.getHost())) {
                        z = false;
                    } else {
                        // External links are opened outside the app.
                        ComponentContainer geraet = ((HauptActivity) this.context).device;
                        String link = uri.toString();
                        geraet.openLink(link);
                        z = true;
                    }
                    return z;
                }
            default:
                return true;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as it is; the
        // RuntimeException return type only lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
