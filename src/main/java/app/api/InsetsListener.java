/*
 * Acts as the window insets listener for the view it is set on. On each inset change it works out
 * the system bars, display cutout and keyboard, pads the view at the sides and, while the keyboard
 * is open, at the bottom. It reports the top, bottom and keyboard distances in dp as JSON under
 * fenster:raender and keeps the last report in activity.payload. API 30 and later read typed
 * insets; older versions combine stable insets with the cutout's safe insets and guess the
 * keyboard from the bottom inset.
 */
package app.api;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.projectmomus.android.HauptActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    public final HauptActivity activity;

    public InsetsListener(HauptActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Liest die Raender von Systemleisten, Aussparung und Tastatur aus, setzt das Padding und meldet sie der Web-Sicht.
        try {
            WindowInsets windowInsetsConsumeDisplayCutout;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(v, "v");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(insets, "insets");
            HauptActivity hauptActivity2 = this.activity;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String jSONObject;
                Insets insetsIgnoringVisibility =
                        insets.getInsets(
                                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
                Insets insets2 = insets.getInsets(WindowInsets.Type.ime());
                int imeBottom = insets2.bottom;
                // Top padding stays 0, so the page has to keep clear of the top bar itself using
                // oben; bottom padding is the keyboard height only while it is shown.
                v.setPadding(insetsIgnoringVisibility.left, 0, insetsIgnoringVisibility.right, imeVisible ? imeBottom : 0);
                // Pixels are divided by density to give dp: a 96 px top inset at density 3.0 is
                // reported as oben 32.0.
                float density = hauptActivity2.getResources().getDisplayMetrics().density;
                JSONObject jSONObjectPut =
                        new JSONObject()
                                .put(
                                        "oben",
                                        Float.valueOf(insetsIgnoringVisibility.top / density))
                                .put(
                                        "unten",
                                        Float.valueOf(imeVisible ? 0.0f : insetsIgnoringVisibility.bottom / density))
                                .put(
                                        "tastatur",
                                        Float.valueOf(imeVisible ? imeBottom / density : 0.0f));
                hauptActivity2.payload = jSONObjectPut;
                jSONObject = jSONObjectPut.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
                hauptActivity2.sendToWeb("fenster:raender", jSONObject);
                // Returning CONSUMED stops these insets from being passed on to child views.
                windowInsetsConsumeDisplayCutout = WindowInsets.CONSUMED;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(windowInsetsConsumeDisplayCutout, "CONSUMED");
            } else {
                // getRootWindowInsets returns null while the view is not attached, so the insets
                // handed to the listener are used instead.
                WindowInsets rootWindowInsets = v.getRootWindowInsets();
                if (rootWindowInsets == null) {
                    rootWindowInsets = insets;
                }
                Insets stableInsets = rootWindowInsets.getStableInsets();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(stableInsets, "getStableInsets(...)");
                DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                // Each side takes the larger of the stable inset and the cutout's safe inset, and
                // 0 stands in for the cutout when there is none.
                int left = Math.max(stableInsets.left, displayCutout != null ? displayCutout.getSafeInsetLeft() : 0);
                int top = Math.max(stableInsets.top, displayCutout != null ? displayCutout.getSafeInsetTop() : 0);
                int right = Math.max(stableInsets.right, displayCutout != null ? displayCutout.getSafeInsetRight() : 0);
                Insets insetsOf =
                        Insets.of(
                                left, top, right,
                                Math.max(
                                        stableInsets.bottom,
                                        displayCutout != null ? displayCutout.getSafeInsetBottom() : 0));
                int systemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                // Die Tastatur gilt als offen, wenn der untere Rand mehr als 80 dp ueber dem stabilen liegt.
                boolean imeVisible =
                        systemWindowInsetBottom - stableInsets.bottom
                                > 80 * hauptActivity2.getResources().getDisplayMetrics().density;
                // The bottom padding uses the whole system window inset, which here covers the
                // keyboard and the navigation bar below it.
                v.setPadding(insetsOf.left, 0, insetsOf.right, imeVisible ? systemWindowInsetBottom : 0);
                float density = hauptActivity2.getResources().getDisplayMetrics().density;
                JSONObject jSONObjectPut2 =
                        new JSONObject()
                                .put("oben", Float.valueOf(insetsOf.top / density))
                                .put("unten", Float.valueOf(imeVisible ? 0.0f : insetsOf.bottom / density))
                                .put("tastatur", Float.valueOf(imeVisible ? systemWindowInsetBottom / density : 0.0f));
                hauptActivity2.payload = jSONObjectPut2;
                String jSONObject2 = jSONObjectPut2.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
                hauptActivity2.sendToWeb("fenster:raender", jSONObject2);
                // System window, stable and cutout insets are all consumed so child views do not
                // apply them a second time.
                windowInsetsConsumeDisplayCutout =
                        insets.consumeSystemWindowInsets().consumeStableInsets().consumeDisplayCutout();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(
                        windowInsetsConsumeDisplayCutout, "consumeDisplayCutout(...)");
            }
            return windowInsetsConsumeDisplayCutout;
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException; it is rethrown unchanged, so
            // onApplyWindowInsets needs no throws clause.
            throw rethrowUnchecked(e);
        }
    }

    /** Wirft die Ausnahme unveraendert weiter, ohne sie deklarieren zu muessen. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is not checked at runtime, so the original object is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
