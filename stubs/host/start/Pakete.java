/*
 * The device's package manager where Robolectric (the host here) does less than a device: it reads
 * an APK that the app asks about from the file itself (package name and signers, through apksig,
 * refused when its signature doesn't verify), and answers a committed installer session as Android
 * does for an installer without the store's rights, "pending user action" with the confirmation
 * screen, to the session's status receiver.
 */
package start;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;

import java.io.RandomAccessFile;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;

public final class Pakete {
    private Pakete() {
    }

    /** Die Unterzeichner als SigningInfo, wie der Paketverwalter sie nennt. */
    public static SigningInfo zeichen(List<X509Certificate> urkunden) throws Exception {
        Signature[] zeichen = new Signature[urkunden.size()];
        for (int i = 0; i < zeichen.length; i++) zeichen[i] = new Signature(urkunden.get(i).getEncoded());
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(zeichen);
        return info;
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Verwalter extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String pfad, int flags) {
            try (RandomAccessFile datei = new RandomAccessFile(pfad, "r")) {
                DataSource apk = DataSources.asDataSource(datei);
                ApkVerifier.Result pruefung = new ApkVerifier.Builder(apk).build().verify();
                if (!pruefung.isVerified()) return null;
                PackageInfo info = new PackageInfo();
                info.packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(ApkUtils.getAndroidManifest(apk));
                if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = zeichen(pruefung.getSignerCertificates());
                return info;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Sitzung extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender empfaenger) {
            super.commit(empfaenger);
            Intent ergebnis = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    empfaenger.sendIntent(RuntimeEnvironment.getApplication(), 0, ergebnis, null, null);
                } catch (IntentSender.SendIntentException e) {
                    // der Empfänger ist weg
                }
            });
        }
    }
}
