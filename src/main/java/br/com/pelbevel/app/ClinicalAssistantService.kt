/*
 * Sends a clinical term and a therapeutic approach to a remote assistant endpoint and turns the
 * reply into a ClinicalAssistantResult. The query method checks the input and configuration,
 * fetches auth tokens, then posts JSON with HttpURLConnection on the IO dispatcher. Error
 * responses are mapped from their error code to a Portuguese user message, and success bodies are
 * parsed into a ClinicalAssistantResponse with length caps. Exceptions thrown during the request
 * become a generic Unavailable result.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object ClinicalAssistantService {
    suspend fun query(
        context: Context,
        term: String,
        approach: TherapeuticApproach
    ): ClinicalAssistantResult = withContext(Dispatchers.IO) {
        // The term is trimmed and capped before the blank check. Whitespace-only input gets the
        // prompt message, and a 600-character term sends only its first 500 characters.
        val cleanTerm = term.trim().take(500)
        if (cleanTerm.isBlank()) {
            return@withContext ClinicalAssistantResult.Unavailable("Digite um termo para consultar.")
        }
        // A blank base URL returns before any token lookup or network call.
        if (BuildConfig.CLINICAL_ASSISTANT_API_BASE_URL.isBlank()) {
            return@withContext ClinicalAssistantResult.Unavailable("Assistente Clínico Beta ainda não conectado ao serviço de IA.")
        }

        runCatching {
            // A missing token set ends early with the session message. Because this runs inside
            // runCatching, an exception from the provider gives the generic message instead.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context)
                ?: return@runCatching ClinicalAssistantResult.Unavailable("Sessão profissional inválida. Entre novamente.")

            val url = URL("${BuildConfig.CLINICAL_ASSISTANT_API_BASE_URL.trimEnd('/')}/v1/clinical-assistant/query")
            val connection = (url.openConnection() as HttpURLConnection)
            connection.requestMethod = "POST"
            // Timeouts are in milliseconds: 8 s to connect and 25 s to read.
            connection.connectTimeout = 8000
            connection.readTimeout = 25000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // Each header is sent only when its token is present and not blank.
            tokens.idToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { output ->
                    output.write(JSONObject().put("term", cleanTerm).put("approach", approach.label).toString().toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode sends the request, so the body must already be fully
                // written.
                val code = connection.responseCode
                // Non-2xx bodies come from errorStream. A null stream yields an empty string.
                val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                if (code !in 200..299) {
                    // An unparseable body or a missing "error" field yields "" and falls through
                    // to the generic message.
                    val errorCode = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
                    return@runCatching ClinicalAssistantResult.Unavailable(
                        when (errorCode) {
                            "ai_daily_limit_reached", "ai_global_daily_limit_reached", "ai_global_monthly_limit_reached" -> "Limite temporário do Assistente Clínico atingido."
                            "psychologist_required" -> "Este recurso está disponível apenas na área profissional."
                            "invalid_clinical_query" -> "Revise o termo informado e tente novamente."
                            "ai_not_configured", "ai_backend_not_configured" -> "Assistente Clínico Beta ainda não conectado ao serviço de IA."
                            else -> "Não foi possível consultar o Assistente Clínico agora."
                        }
                    )
                }
                val root = JSONObject(body)
                // Accepts fields either wrapped under "result" or placed at the top level.
                val payload = root.optJSONObject("result") ?: root
                ClinicalAssistantResult.Ready(
                    ClinicalAssistantResponse(
                        suggestion = payload.optString("suggestion").take(1_200),
                        possibleQuestion = payload.optString("possibleQuestion").take(1_200),
                        clinicalDirection = payload.optString("clinicalDirection").take(1_200),
                        concept = payload.optString("concept").take(2_000),
                        relatedCharacteristics = payload.optJSONArray("relatedCharacteristics").strings(8, 800),
                        possibleQuestions = payload.optJSONArray("possibleQuestions").strings(8, 800),
                        relatedTechniques = payload.optJSONArray("relatedTechniques").strings(8, 800),
                        followUpPoints = payload.optJSONArray("followUpPoints").strings(8, 800),
                        classifications = payload.optJSONArray("classifications").strings(8, 800),
                        futureReferences = payload.optJSONArray("futureReferences").strings(8, 800)
                    )
                )
            } finally {
                // Runs on every path, including the early return for error codes.
                connection.disconnect()
            }
        }.getOrElse {
            // Any failure, such as a timeout or malformed success JSON, is reported with this same
            // message.
            ClinicalAssistantResult.Unavailable("Não foi possível consultar o Assistente Clínico agora.")
        }
    }

    /**
     * Returns an empty list for a null array. Only the first limit indices are scanned, so with
     * limit 8 a blank entry among them shortens the result and index 8 onward is ignored. Each
     * kept entry is trimmed and cut to maxLength.
     */
    private fun JSONArray?.strings(limit: Int, maxLength: Int): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length().coerceAtMost(limit)) {
                optString(i).trim().takeIf { it.isNotBlank() }?.take(maxLength)?.let(::add)
            }
        }
    }
}
