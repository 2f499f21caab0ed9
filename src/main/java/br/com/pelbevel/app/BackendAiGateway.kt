/*
 * Sends a person's check-ins, chat history and goals to a backend over HTTP and returns the text
 * the backend writes back: a reflection on one check-in, a support-chat reply or a session
 * summary. Each public method moves to the IO dispatcher, fetches optional auth tokens, builds a
 * JSON payload with length caps on free text and hands it to the shared postJson. That helper
 * returns a parsed object only for a successful, non-empty response. The caller then reads one
 * string field from it. Any exception along the way becomes a null result instead of propagating.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object BackendAiGateway {
    suspend fun requestReflection(context: Context, item: CheckIn, previous: List<CheckIn>): String? {
        return withContext(Dispatchers.IO) {
            // runCatching with getOrNull turns any failure into null, so callers see the same
            // result for a network error, a bad response or no text. That includes a URL error, a
            // token lookup error, a timeout and a malformed JSON body.
            runCatching {
                // trimEnd removes only trailing whitespace from the configured base URL before the
                // path is appended.
                val endpoint = "${BuildConfig.BACKEND_BASE_URL.trimEnd()}/v1/reflections"
                // Tokens may be null; postJson then sends the request without the Authorization
                // and App Check headers.
                val securityTokens = CloudAuthTokenProvider.tokensOrNull(context)
                val payload = JSONObject().apply {
                    put("id", item.id)
                    put("mood", item.mood)
                    put("anxiety", item.anxiety)
                    put("energy", item.energy)
                    put("tension", item.tension)
                    put("clarity", item.clarity)
                    put("note", item.note)
                    put("recentTrend", JSONObject().apply {
                        // Only the first seven entries of previous, in the order the caller
                        // supplies, feed the averages. For moods 3, 4 and 5, avgMood is 4.0.
                        val recent = previous.take(7)
                        // An empty history averages to NaN; send null instead.
                        put("avgMood", recent.map { it.mood }.average().takeIf { !it.isNaN() })
                        put("avgAnxiety", recent.map { it.anxiety }.average().takeIf { !it.isNaN() })
                        put("avgEnergy", recent.map { it.energy }.average().takeIf { !it.isNaN() })
                    })
                }
                // optString yields an empty string when "reflection" is missing. Together with
                // orEmpty for a null response, that means a missing, empty or blank field all give
                // null. A response of {"reflection":"  "} returns null.
                postJson(endpoint, payload, securityTokens)?.optString("reflection").orEmpty().takeIf { it.isNotBlank() }
            }.getOrNull()
        }
    }

    suspend fun requestSupportChat(
        context: Context,
        message: String,
        recentMessages: List<ChatMessage>,
        recentCheckIns: List<CheckIn>,
        goals: List<Goal>
    ): String? {
        return withContext(Dispatchers.IO) {
            runCatching {
                val endpoint = "${BuildConfig.BACKEND_BASE_URL.trimEnd()}/v1/support-chat"
                val securityTokens = CloudAuthTokenProvider.tokensOrNull(context)
                val payload = JSONObject().apply {
                    // Free text is capped before sending: 3000 characters for the new message and
                    // 1500 for each earlier chat text.
                    put("message", message.take(3000))
                    put("recentMessages", JSONArray().also { array ->
                        recentMessages.forEach { chat ->
                            array.put(
                                JSONObject().apply {
                                    // fromUser decides the role label; any message not from the
                                    // user is sent as "assistant".
                                    put("role", if (chat.fromUser) "user" else "assistant")
                                    put("text", chat.text.take(1500))
                                }
                            )
                        }
                    })
                    put("recentMetrics", JSONArray().also { array ->
                        recentCheckIns.forEach { checkIn ->
                            array.put(
                                JSONObject().apply {
                                    put("createdAt", checkIn.createdAt)
                                    put("mood", checkIn.mood)
                                    put("anxiety", checkIn.anxiety)
                                    put("energy", checkIn.energy)
                                    put("tension", checkIn.tension)
                                    put("clarity", checkIn.clarity)
                                }
                            )
                        }
                    })
                    put("goals", JSONArray().also { array ->
                        goals.forEach { goal ->
                            array.put(
                                JSONObject().apply {
                                    put("title", goal.title.take(300))
                                    put("completed", goal.completed)
                                }
                            )
                        }
                    })
                }
                // Same extraction as the reflection call, reading the "reply" field instead.
                postJson(endpoint, payload, securityTokens)?.optString("reply").orEmpty().takeIf { it.isNotBlank() }
            }.getOrNull()
        }
    }

    suspend fun requestSessionSummary(
        context: Context,
        patientAlias: String,
        checkIns: List<CheckIn>,
        goals: List<Goal>
    ): String? {
        return withContext(Dispatchers.IO) {
            runCatching {
                val endpoint = "${BuildConfig.BACKEND_BASE_URL.trimEnd()}/v1/session-summary"
                val securityTokens = CloudAuthTokenProvider.tokensOrNull(context)
                val payload = JSONObject().apply {
                    // The caps here differ from the chat endpoint: 120 characters for the alias,
                    // 2000 for notes, 500 for small actions and 500 for goal titles.
                    put("patientAlias", patientAlias.take(120))
                    put("recentCheckIns", JSONArray().also { array ->
                        checkIns.forEach { checkIn ->
                            array.put(
                                JSONObject().apply {
                                    put("mood", checkIn.mood)
                                    put("anxiety", checkIn.anxiety)
                                    put("energy", checkIn.energy)
                                    put("tension", checkIn.tension)
                                    put("clarity", checkIn.clarity)
                                    put("note", checkIn.note.take(2000))
                                    put("smallAction", checkIn.smallAction.take(500))
                                    put("createdAt", checkIn.createdAt)
                                }
                            )
                        }
                    })
                    put("goals", JSONArray().also { array ->
                        goals.forEach { goal ->
                            array.put(
                                JSONObject().apply {
                                    put("title", goal.title.take(500))
                                    put("completed", goal.completed)
                                }
                            )
                        }
                    })
                }
                // A blank or missing "summary" field is reported as null, like any failed request.
                postJson(endpoint, payload, securityTokens)?.optString("summary").orEmpty().takeIf { it.isNotBlank() }
            }.getOrNull()
        }
    }

    /**
     * Performs one blocking POST and is meant to run inside the IO-dispatched callers. It returns
     * null for a non-2xx status or a blank body. A body that is not a JSON object makes the
     * JSONObject constructor throw, and the caller's runCatching absorbs that.
     */
    private fun postJson(endpoint: String, payload: JSONObject, securityTokens: BackendSecurityTokens?): JSONObject? {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // The connection attempt gets 8 seconds and each read gets 25 seconds; exceeding
            // either throws.
            connectTimeout = 8_000
            readTimeout = 25_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // A header is added only when its token is present and not blank, so an empty idToken
            // sends no Authorization header at all.
            securityTokens?.idToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            securityTokens?.appCheckToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("X-Firebase-AppCheck", it)
            }
        }
        return try {
            connection.outputStream.use { stream ->
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // On an error status the error stream is read instead. It can be null, and orEmpty
            // then turns it into an empty string. The error body is read but only used to produce
            // null below.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299 || body.isBlank()) null else JSONObject(body)
        } finally {
            // The connection is released in finally, so it is closed even when writing, reading or
            // parsing throws.
            connection.disconnect()
        }
    }
}
