/*
 * Sends requests to one fixed backend base URL and always returns a JSONObject, never throwing.
 * The response body is parsed and tagged with the HTTP status. Connection failures instead give an
 * object with status 0, ok false and a German message.
 */
package app.api

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

object ApiClient {

	/** Die feste Adresse des Backends. */
	const val BASIS = "https://api.app.example"

	/**
	 * Aufruf aus Java: Bits in maske lassen ein Argument bei seinem Vorgabewert (2 methode,
	 * 4 body, 8 token, 16 timeout), wie Kotlins Vorgabeargumente.
	 */
	@JvmStatic
	fun send(pfad: String, methode: String?, body: JSONObject?, token: String?, timeout: Int, maske: Int): JSONObject =
			request(pfad, if (maske and 2 != 0) "GET" else methode!!, if (maske and 4 != 0) null else body,
					if (maske and 8 != 0) null else token, if (maske and 16 != 0) 15000 else timeout)

	/**
	 * Mit der Systemeigenschaft momus.server (etwa http://127.0.0.1:8080) gehen Backend, Website
	 * und Updates an diesen Server; ohne sie bleibt die feste Adresse.
	 */
	@JvmStatic
	fun adresse(url: String): String {
		val server = System.getProperty("momus.server") ?: return url
		return server + url.substring(url.indexOf('/', 8).let { if (it < 0) url.length else it })
	}

	/**
	 * Anfrage an das Backend. Bei Verbindungsfehlern kommt ein Fehlerobjekt
	 * mit status 0 zurück.
	 */
	@JvmStatic
	fun request(pfad: String, methode: String = "GET", body: JSONObject? = null,
			token: String? = null, timeout: Int = 15000): JSONObject {
		try {
			val connection = URL(adresse(BASIS) + pfad).openConnection() as HttpURLConnection
			connection.requestMethod = methode
			connection.connectTimeout = timeout
			connection.readTimeout = timeout
			connection.setRequestProperty("Accept", "application/json")

			if (token != null) {
				connection.setRequestProperty("Authorization", "Bearer $token")
			}

			if (body != null) {
				connection.doOutput = true
				connection.setRequestProperty("Content-Type", "application/json")
				connection.getOutputStream().use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
			}

			val code = connection.responseCode
			// getInputStream throws for codes 400 and up, so those bodies come from
			// getErrorStream, which may be null and then gives empty text.
			val stream = if (code >= 400) connection.getErrorStream() else connection.getInputStream()
			val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
			// A non-JSON or empty body becomes an empty object, so a 500 with an HTML page returns
			// just status 500.
			val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
			return json.put("status", code)
		} catch (e: SocketTimeoutException) {
			return JSONObject().put("status", 0).put("ok", false)
					.put("fehler", "Der Server antwortet nicht. Bist du mit dem Internet verbunden?")
		} catch (e: Exception) {
			return JSONObject().put("status", 0).put("ok", false)
					.put("fehler", "Keine Verbindung zum Server möglich.")
		}
	}
}
