/*
 * Performs one authenticated JSON request against the backend's acolher endpoints for a given
 * account and returns the parsed response object. The work runs on the IO dispatcher. The
 * signed-in Firebase user must match the uid before token lookup, after it, and again after the
 * response arrives; any mismatch throws the same re-login message. Non-2xx responses become an
 * IllegalStateException whose message is chosen from the body's "error" code, or else from the
 * HTTP status.
 */
package br.com.pelbevel.app

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AcolherGateway {
    suspend fun call(
        context: Context,
        uid: String,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) {
            throw IllegalStateException("Entre novamente na sua conta.")
        }
        val credentials = CloudAuthTokenProvider.tokensOrNull(context)
            ?: throw IllegalStateException("Entre novamente na sua conta.")
        // Re-checked after the token lookup, so a sign-out or account switch during it aborts the
        // request instead of sending another account's token.
        if (credentials.idToken.isNullOrBlank() ||
            FirebaseAuth.getInstance().currentUser?.uid != uid
        ) {
            throw IllegalStateException("Entre novamente na sua conta.")
        }
        val base = BuildConfig.BACKEND_BASE_URL.trimEnd('/')
        val connection = URL("$base/v1/acolher/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${credentials.idToken}")
        // The App Check header is sent only when the provider returned such a token.
        credentials.appCheckToken?.let {
            connection.setRequestProperty("X-Firebase-AppCheck", it)
        }
        // doOutput and the content type must be set before the output stream is opened below.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            body?.let {
                connection.outputStream.use { output ->
                    output.write(it.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // Reading the response code sends the request; network failures surface here as
            // exceptions, not status codes.
            val status = connection.responseCode
            if (status !in 200..299) {
                // A missing error stream, an empty body or non-JSON text all end in "", which
                // falls through to the status-based messages.
                val errorCode = runCatching {
                    JSONObject(
                        connection.errorStream?.bufferedReader(Charsets.UTF_8)
                            ?.use(BufferedReader::readText)
                            .orEmpty(),
                    ).optString("error")
                }.getOrDefault("")
                // Several codes share one message. Any unrecognized code is treated like no code
                // at all.
                val message = when (errorCode) {
                    "consent_required" -> "Confirme a autorização apresentada."
                    "adult_required" -> "Esta primeira etapa atende pessoas a partir de 18 anos."
                    "support_declaration_required" ->
                        "Confirme a necessidade de apoio para custear o atendimento."
                    "contact_consent_required" -> "Confirme a autorização apresentada."
                    "invalid_contact" -> "Confira o telefone com DDD ou o e-mail."
                    "location_required" -> "Confira a cidade e o estado."
                    "conditions_and_availability_required" ->
                        "Informe sua condição e disponibilidade."
                    "volunteer_required" -> "Confirme sua participação como voluntário."
                    "volunteer_terms_required" -> "Confirme sua participação como voluntário."
                    "approved_psychologist_required" ->
                        "É necessário ter cadastro profissional aprovado."
                    "offer_changed" -> "Esta solicitação mudou. Atualize e confira novamente."
                    "professional_unavailable" ->
                        "O profissional está indisponível. Atualize sua solicitação."
                    "request_already_active" ->
                        "Você já tem uma solicitação ativa. Toque em Ver solicitação."
                    "active_contact_exists" ->
                        "Finalize a solicitação atual antes de assumir outra."
                    "request_unavailable" ->
                        "Esta solicitação mudou. Atualize e confira novamente."
                    else -> when (status) {
                        401 -> "Entre novamente na sua conta."
                        404 -> "O Consistência Acolher ainda não está ativado neste servidor."
                        429 -> "Aguarde alguns minutos antes de tentar novamente."
                        else -> "Não foi possível concluir. Tente novamente."
                    }
                }
                throw IllegalStateException(message)
            }
            // Only 2xx responses get here; a body that is not a JSON object throws from the
            // JSONObject constructor.
            val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
            val result = JSONObject(response)
            // The parsed result is dropped if the signed-in account changed while the request was
            // in flight.
            if (FirebaseAuth.getInstance().currentUser?.uid != uid) {
                throw IllegalStateException("Entre novamente na sua conta.")
            }
            result
        } finally {
            // Runs after success and after every exception thrown above, so the connection is
            // released on both paths.
            connection.disconnect()
        }
    }
}
