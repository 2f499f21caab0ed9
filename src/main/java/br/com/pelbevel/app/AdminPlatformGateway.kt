/*
 * Fetches and posts admin-dashboard, feedback and product-event data over HTTP JSON to a
 * configured backend. Each public suspend function switches to the IO dispatcher, builds a path
 * and an optional JSON body, and hands them to request. request attaches the user's ID token and
 * an optional App Check token, and returns the parsed response object or null. load then passes
 * that object to parseSnapshot to build an AdminPlatformSnapshot, while the send and update calls
 * only report whether request returned an object. No state is kept between calls besides the
 * constant base URL.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal object AdminPlatformGateway {
    private const val BASE_URL = BuildConfig.BACKEND_BASE_URL

    suspend fun load(context: Context, days: Int): AdminPlatformSnapshot? = withContext(Dispatchers.IO) {
        // The window is clamped before it reaches the query, so 0 becomes 1 and 90 becomes 30; any
        // request failure makes load return null rather than an empty snapshot.
        val json = request(context, "/v1/admin/platform?days=${days.coerceIn(1, 30)}") ?: return@withContext null
        parseSnapshot(json)
    }

    /**
     * Only the description is trimmed. True means the server answered 2xx with a body that parses
     * as a JSON object, so an empty 2xx body counts as failure because JSONObject("") throws and
     * runCatching turns that into null.
     */
    suspend fun sendFeedback(context: Context, type: String, description: String): Boolean = withContext(Dispatchers.IO) {
        request(
            context,
            "/v1/feedback",
            method = "POST",
            payload = JSONObject().put("type", type).put("description", description.trim())
        ) != null
    }

    suspend fun sendEvent(context: Context, event: String): Boolean = withContext(Dispatchers.IO) {
        request(context, "/v1/product/events", method = "POST", payload = JSONObject().put("event", event)) != null
    }

    suspend fun updateFeedback(context: Context, id: String, status: String): Boolean = withContext(Dispatchers.IO) {
        request(context, "/v1/admin/feedback/$id", method = "PATCH", payload = JSONObject().put("status", status)) != null
    }

    // Any failure along the way yields null instead of an exception.
    internal suspend fun request(
        context: Context,
        path: String,
        method: String = "GET",
        payload: JSONObject? = null
    ): JSONObject? {
        // A blank base URL returns before the token provider is consulted or any connection is
        // opened.
        if (BASE_URL.isBlank()) {
            return null
        }
        return runCatching {
            // Without stored tokens, or without an ID token among them, no connection is opened
            // and the result is null.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching null
            val token = tokens.idToken ?: return@runCatching null
            // Every path passed in starts with "/", so trimming the base URL's trailing slashes
            // keeps the joined URL from containing a double slash.
            val url = URL("${BASE_URL.trimEnd('/')}$path")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-App-Version", "1.6.0-pilot-debug (105)")
                // The App Check header is sent only when that token exists and is not blank.
                tokens.appCheckToken
                    ?.takeIf(String::isNotBlank)
                    ?.let { setRequestProperty("X-Firebase-AppCheck", it) }
                // doOutput has to be set here, before the first access to outputStream or
                // responseCode opens the connection.
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            try {
                if (payload != null) {
                    // Kotlin's toByteArray encodes as UTF-8, which matches the charset declared in
                    // Content-Type.
                    connection.outputStream.use { stream -> stream.write(payload.toString().toByteArray()) }
                }
                val status = connection.responseCode
                // A non-2xx status returns null without reading the error stream; the finally
                // block still disconnects.
                if (status !in 200..299) {
                    return@runCatching null
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(body)
            } finally {
                // This runs after every outcome once the connection object exists, including early
                // null returns and thrown exceptions.
                connection.disconnect()
            }
        }.getOrNull()
    }

    internal fun parseSnapshot(json: JSONObject): AdminPlatformSnapshot {
        // A missing section yields an empty list, and a value that is not numeric is read as 0 by
        // optInt.
        fun parseMetrics(key: String): List<AdminMetric> {
            val source = json.optJSONObject(key) ?: JSONObject()
            return source.keys().asSequence().map { name ->
                AdminMetric(name, source.optInt(name))
            }.toList()
        }

        val usersJson = json.optJSONArray("users") ?: JSONArray()
        val feedbackJson = json.optJSONArray("feedback") ?: JSONArray()
        val activityJson = json.optJSONObject("activity") ?: JSONObject()
        val systemJson = json.optJSONObject("system") ?: JSONObject()
        // Each array or object section falls back to an empty one, so a partial response still
        // produces a snapshot with empty parts.
        return AdminPlatformSnapshot(
            totals = parseMetrics("totals").map { metric ->
                val label = when (metric.label) {
                    "activeUsers" -> "Usuários ativos"
                    "psychologists" -> "Psicólogos"
                    "patients" -> "Pacientes"
                    else -> "Sessões no período"
                }
                // Labels are chosen by the server's key; a key not named above, such as
                // "sessions", takes the last label.
                metric.copy(label = label)
            },
            attention = parseMetrics("attention").map { metric ->
                val label = when (metric.label) {
                    "newFeedback" -> "feedbacks novos"
                    "recentErrors" -> "erros recentes"
                    else -> "psicólogos aguardando aprovação"
                }
                // As with totals, any key other than the two listed takes the approval label.
                metric.copy(label = label)
            },
            activity = activityJson.keys().asSequence().associateWith(activityJson::optInt),
            users = (0 until usersJson.length()).map { index ->
                usersJson.getJSONObject(index).let { item ->
                    AdminUserSummary(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        role = item.optString("role"),
                        crp = item.optString("crp"),
                        createdAt = item.optLong("createdAt"),
                        active = item.optBoolean("active"),
                        relatedCount = item.optInt("relatedCount"),
                        relatedLabel = item.optString("relatedLabel"),
                        sessionCount = item.optInt("sessionCount"),
                        lastActivityAt = item.optLong("lastActivityAt"),
                        email = item.optString("email"),
                        activeLinksCount = item.optInt("activeLinksCount"),
                        pendingLinksCount = item.optInt("pendingLinksCount"),
                        endedLinksCount = item.optInt("endedLinksCount"),
                        patientsWithRecordCount = item.optInt("patientsWithRecordCount"),
                        upcomingSessionsCount = item.optInt("upcomingSessionsCount"),
                        completedSessionsCount = item.optInt("completedSessionsCount"),
                        patientsCount = item.optInt("patientsCount")
                    )
                }
            },
            feedback = (0 until feedbackJson.length()).map { index ->
                feedbackJson.getJSONObject(index).let { item ->
                    AdminFeedbackItem(
                        id = item.optString("id"),
                        type = item.optString("type"),
                        userName = item.optString("userName"),
                        userRole = item.optString("userRole"),
                        createdAt = item.optLong("createdAt"),
                        status = item.optString("status"),
                        description = item.optString("description")
                    )
                }
            },
            system = systemJson.keys().asSequence().associateWith(systemJson::optString)
        )
    }
}
