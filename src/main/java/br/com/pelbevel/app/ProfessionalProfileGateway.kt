/*
 * Saves the account's professional profile and loads any professional's profile through one
 * private request helper. save builds a JSON body from name, phone, approach and skills, which
 * makes request send a PUT. load sends no body, so request issues a GET, and the returned JSON is
 * mapped into ProfessionalPresentation. request runs on the IO dispatcher, checks the session
 * tokens before connecting, and throws IllegalStateException with a status-specific message on any
 * non-2xx reply.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object ProfessionalProfileGateway {
    /**
     * The parsed response is discarded; callers learn of a failure only through the exception that
     * request throws.
     */
    suspend fun save(context: Context, name: String, phone: String, approach: String, skills: List<String>) {
        request(
            context = context,
            path = "/v1/account/professional-profile",
            body = JSONObject()
                .put("name", name)
                .put("phoneNumber", phone)
                .put("approach", approach)
                .put("skills", JSONArray(skills)),
        )
    }

    suspend fun load(context: Context, professionalId: String): ProfessionalPresentation {
        // Encoding keeps an id such as "a/b" a single path segment, because it becomes "a%2Fb".
        val data = request(
            context = context,
            path = "/v1/professionals/${URLEncoder.encode(professionalId, "UTF-8")}/profile",
        )
        // A missing skills array counts as empty and blank entries are dropped; missing string
        // fields become empty strings through optString.
        val skills = data.optJSONArray("skills") ?: JSONArray()
        return ProfessionalPresentation(
            name = data.optString("name"),
            crpNumber = data.optString("crpNumber"),
            crpRegion = data.optString("crpRegion"),
            approach = data.optString("approach"),
            skills = (0 until skills.length()).map(skills::optString).filter(String::isNotBlank),
            photoVersion = data.optString("photoVersion"),
        )
    }

    // Authenticated JSON call to the profile API: GET without a body, PUT with one.
    private suspend fun request(context: Context, path: String, body: JSONObject? = null): JSONObject = withContext(
        Dispatchers.IO,
    ) {
        // A missing session and a blank ID token fail the same way, before any connection is
        // opened.
        val tokens = CloudAuthTokenProvider.tokensOrNull(context)
            ?: error("Sua sessão expirou. Entre novamente.")
        val token = tokens.idToken?.takeIf(String::isNotBlank)
            ?: error("Sua sessão expirou. Entre novamente.")
        val baseUrl = BuildConfig.BACKEND_BASE_URL.takeIf(String::isNotBlank)
            ?: error("O serviço de perfil está indisponível.")
        // trimEnd avoids a double slash: base "host/" plus "/v1/x" yields "host/v1/x".
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "PUT"
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            tokens.appCheckToken?.takeIf(String::isNotBlank)?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            if (body != null) {
                // doOutput must be set before outputStream is requested.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let { payload ->
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Throwing here still runs the finally block; the error response body is never read.
            if (status !in 200..299) {
                error(
                    when (status) {
                        400 -> "Confira o nome, celular, abordagem e habilidades."
                        401 -> "Sua sessão expirou. Entre novamente."
                        403 -> "Este perfil não está disponível para sua conta."
                        429 -> "Aguarde um pouco e tente novamente."
                        else -> "Não foi possível acessar o perfil. Tente novamente."
                    },
                )
            }
            // An empty or non-object body throws JSONException.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }
}
