/*
 * Sends every backend request. call builds the URL from the configured base, attaches the stored
 * bearer token, runs on the IO dispatcher and returns the parsed JSON answer. Any successful
 * answer with a non-empty "token" replaces the stored one. That is how login and register set up a
 * session, and clear ends it. Non-2xx answers surface as ApiError.
 */
package net.zalveno.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A non-2xx answer: the HTTP status and the server's "error" text.
 */
class ApiError(val status: Int, message: String) : Exception(message)

/**
 * The backend client. The base address is the api_base string resource; the session token that
 * login and register answer with is kept in SharedPreferences and sent on every call.
 */
class Api(context: Context) {
    private val base = context.getString(R.string.api_base)
    private val session = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    // A GET without a body, a POST of the body as JSON otherwise.
    suspend fun call(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        // Connecting may take up to 10 s, and each read up to 20 s, before the call throws.
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        // The token is read anew on every call, so one saved by login is used by the very next
        // request.
        session.getString("token", null)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing or unparsable body becomes an empty object. A 500 with an HTML page
            // therefore still throws ApiError, with the text "HTTP 500".
            val answer = runCatching { JSONObject(stream?.bufferedReader()?.use { it.readText() }.orEmpty()) }.getOrDefault(JSONObject())
            if (status !in 200..299) throw ApiError(status, answer.optString("error").ifBlank { "HTTP $status" })
            // Only 2xx answers reach this line, so an error answer never overwrites the stored
            // token.
            answer.optString("token").takeIf { it.isNotEmpty() }?.let { session.edit().putString("token", it).apply() }
            answer
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only the token is removed, so the next call is sent without Authorization.
     */
    fun clear() = session.edit().remove("token").apply()

    suspend fun login(email: String, password: String) = call("login", JSONObject().put("email", email).put("password", password))

    suspend fun register(email: String, password: String, agreement: Boolean) =
        call("register", JSONObject().put("email", email).put("password", password).put("agreement", agreement))
}
