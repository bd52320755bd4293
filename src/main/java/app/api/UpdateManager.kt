/*
 * Updates the app outside an app store: fetchManifest reads a JSON manifest from one fixed address
 * through openConnection and turns it into an UpdateInfo, and installApk streams a local APK into
 * a PackageInstaller session and commits it. Every network or parse failure in the fetch path
 * gives null instead of throwing. The shared single-thread executor runs submitted tasks one at a
 * time, in order.
 */
package app.api

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.projectmomus.android.Installiert
import compat.InstallSessionCompat
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Updates außerhalb des Playstores: laden, prüfen, installieren.
 */
object UpdateManager {

	@JvmField
	val executor: ExecutorService = Executors.newSingleThreadExecutor()

	@JvmStatic
	fun errorResponse(text: String): JSONObject {
		return JSONObject().put("ok", false).put("fehler", text)
	}

	/**
	 * Hands back the open connection only on HTTP 200; redirects are not followed, so a 301 or 302
	 * also gives null, as does any thrown error.
	 */
	@JvmStatic
	fun openConnection(url: String): HttpURLConnection? {
		try {
			val connection = URL(url).openConnection() as HttpURLConnection
			connection.connectTimeout = 15000
			connection.readTimeout = 60000
			connection.useCaches = false
			connection.instanceFollowRedirects = false

			if (connection.responseCode != 200) {
				return null
			}

			return connection
		} catch (throwable: Throwable) {
			return null
		}
	}

	@JvmStatic
	fun fetchManifest(): UpdateInfo? {
		try {
			// Feste Adresse, nie ein Endpunkt aus dem Manifest selbst
			val connection = openConnection(ApiClient.adresse("https://app.example/downloads/android/fassung.json"))

			if (connection == null) {
				return null
			}

			val body = connection.inputStream.use {
				BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).readText()
			}
			val json = JSONObject(body)
			// Nur einfache Dateinamen zulassen, keine Pfade aus dem Netz
			val datei = json.getString("datei")

			// For example, 'momus-2.apk' passes, while '../x.apk' fails because '/' is outside the
			// allowed characters.
			if (!datei.matches(Regex("^[A-Za-z0-9._-]{1,80}\\.apk$"))) {
				return null
			}

			// Colons are stripped from the certificate value and both hex strings are lowercased,
			// so 'AB:CD' is stored as 'abcd'.
			return UpdateInfo(
				json.getInt("fassung"),
				json.optString("name"),
				datei,
				json.getString("sha256").lowercase(),
				json.getString("zertifikat").lowercase().replace(":", "")
			)
		} catch (throwable: Throwable) {
			return null
		}
	}

	@JvmStatic
	fun installApk(context: Context, file: File) {
		val installer = context.packageManager.packageInstaller
		val session = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
		session.setAppPackageName(context.packageName)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			InstallSessionCompat.configure(session)
		}

		val id = installer.createSession(session)
		// The file is written under one entry name with its exact length, and fsync flushes it
		// before commit.
		installer.openSession(id).use { sitzung ->
			sitzung.openWrite("momus.apk", 0, file.length()).use { ausgabe ->
				file.inputStream().use { eingabe ->
					eingabe.copyTo(ausgabe)
				}
				sitzung.fsync(ausgabe)
			}
			// Ergebnis der Installation geht als Broadcast an Installiert
			val absicht = Intent(context, Installiert::class.java)
			// The session id doubles as the request code, so each session gets its own
			// PendingIntent; FLAG_MUTABLE lets the installer add its result extras.
			val ergebnis = PendingIntent.getBroadcast(context, id,
					absicht, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
			sitzung.commit(ergebnis.intentSender)
		}

		file.delete()
	}
}
