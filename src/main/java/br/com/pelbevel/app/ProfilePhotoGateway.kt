/*
 * Reads, validates, uploads, deletes and downloads profile photo bytes over HTTP against a base
 * URL taken from build config. readSelectedImage loads picked content into memory up to MAX_BYTES
 * and checks its format; upload accepts such bytes and runs the same size and format checks again
 * before sending. Every network call runs on the IO dispatcher and gets tokens from
 * CloudAuthTokenProvider. It sends the ID token as a bearer header, adds an App Check header only
 * when that token is non-blank, and maps HTTP outcomes onto ProfilePhotoResult values or null.
 * Each opened connection is disconnected in a finally block.
 */
package br.com.pelbevel.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProfilePhotoGateway {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. A payload of exactly this size passes, and one byte
     * more is rejected, both while reading and in upload.
     */
    const val MAX_BYTES = 10 * 1024 * 1024

    /**
     * Exactly one side of the pair is non-null: an error result with null bytes, or null with the
     * validated bytes.
     */
    suspend fun readSelectedImage(context: Context, uri: Uri): Pair<ProfilePhotoResult?, ByteArray?> = withContext(Dispatchers.IO) {
        val stream = context.contentResolver.openInputStream(uri)
            ?: return@withContext ProfilePhotoResult.InvalidFormat to null
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32 * 1024)
        var total = 0
        stream.use { input ->
            while (true) {
                val read = input.read(buffer)
                // A negative or zero read ends the loop. An empty stream therefore yields an empty
                // array, which isSupportedImage rejects for being under 12 bytes.
                if (read <= 0) break
                total += read
                // Stop reading as soon as the size limit is exceeded
                if (total > MAX_BYTES) return@withContext ProfilePhotoResult.TooLarge to null
                // The limit is tested before writing, so output never holds more than MAX_BYTES.
                // With 32 KiB chunks, the chunk that pushes the total past the limit is discarded
                // unwritten.
                output.write(buffer, 0, read)
            }
        }
        val bytes = output.toByteArray()
        if (!isSupportedImage(bytes)) return@withContext ProfilePhotoResult.InvalidFormat to null
        null to bytes
    }

    suspend fun upload(context: Context, bytes: ByteArray): ProfilePhotoResult = withContext(Dispatchers.IO) {
        // Size and format are checked before any token lookup, so rejected input never opens a
        // connection.
        if (bytes.size > MAX_BYTES) return@withContext ProfilePhotoResult.TooLarge
        if (!isSupportedImage(bytes)) return@withContext ProfilePhotoResult.InvalidFormat
        // A missing token set and a blank ID token both map to SessionExpired.
        val tokens = CloudAuthTokenProvider.tokensOrNull(context)
            ?: return@withContext ProfilePhotoResult.SessionExpired
        val idToken = tokens.idToken?.takeIf { it.isNotBlank() }
            ?: return@withContext ProfilePhotoResult.SessionExpired
        val base = BuildConfig.CONSISTENCIA_CLOUD_RUN_BASE_URL
        // A blank base URL is reported as a generic Failure, not as a session problem.
        if (base.isBlank()) return@withContext ProfilePhotoResult.Failure("Não foi possível salvar a imagem. Tente novamente.")
        val endpoint = "${base.trimEnd('/')}/v1/account/profile-photo"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $idToken")
            tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            // This sends a Content-Length equal to bytes.size and streams the body instead of
            // buffering it inside the connection.
            setFixedLengthStreamingMode(bytes.size)
        }
        try {
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; that case yields an empty
            // body.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // A blank body is parsed as an empty object. A non-JSON body falls back to an empty
            // code, and a missing "error" key also gives an empty string.
            val errorCode = runCatching { JSONObject(body.ifBlank { "{}" }).optString("error") }.getOrDefault("")
            // Branch order decides overlaps. A 401 whose body has error "invalid_image" maps to
            // InvalidFormat, because the format branch comes before the 401 branch.
            when {
                status in 200..299 -> ProfilePhotoResult.Success
                status == 413 || errorCode == "image_too_large" -> ProfilePhotoResult.TooLarge
                status == 400 || status == 415 || errorCode == "invalid_image" || errorCode == "unsupported_image_format" -> ProfilePhotoResult.InvalidFormat
                status == 401 -> ProfilePhotoResult.SessionExpired
                else -> ProfilePhotoResult.Failure("Não foi possível salvar a imagem. Tente novamente.")
            }
        } catch (_: Exception) {
            // Any exception during writing or reading, including timeouts, becomes the same
            // generic Failure.
            ProfilePhotoResult.Failure("Não foi possível salvar a imagem. Tente novamente.")
        } finally {
            connection.disconnect()
        }
    }

    // Checks the file signature, then that the image bounds can be decoded.
    internal fun isSupportedImage(bytes: ByteArray): Boolean {
        // Twelve bytes is the most the signature checks read, since the WebP test inspects bytes 8
        // to 11. After this guard, the later size tests always hold.
        if (bytes.size < 12) return false
        val jpeg = bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        val png =
            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
                bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() && bytes[4] == 0x0D.toByte() &&
                bytes[5] == 0x0A.toByte() && bytes[6] == 0x1A.toByte() && bytes[7] == 0x0A.toByte()
        val webp =
            bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"
        if (!jpeg && !png && !webp) return false
        // With inJustDecodeBounds, BitmapFactory parses only the header dimensions and allocates
        // no pixels. On a decode error the dimensions are set to -1, so the positive check fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }

    /**
     * Only 2xx and 401 are told apart here; every other status, including server errors, becomes
     * Failure with the removal message.
     */
    suspend fun remove(context: Context): ProfilePhotoResult = withContext(Dispatchers.IO) {
    val tokens = CloudAuthTokenProvider.tokensOrNull(context)
        ?: return@withContext ProfilePhotoResult.SessionExpired
    val idToken = tokens.idToken?.takeIf { it.isNotBlank() }
        ?: return@withContext ProfilePhotoResult.SessionExpired
    val base = BuildConfig.CONSISTENCIA_CLOUD_RUN_BASE_URL
    val endpoint = "${base.trimEnd('/')}/v1/account/profile-photo"
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        requestMethod = "DELETE"
        connectTimeout = 8_000
        readTimeout = 20_000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $idToken")
        tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
    }
    try {
        when (connection.responseCode) {
            in 200..299 -> ProfilePhotoResult.Success
            401 -> ProfilePhotoResult.SessionExpired
            else -> ProfilePhotoResult.Failure("Não foi possível remover sua foto de perfil. Tente novamente.")
        }
    } catch (_: Exception) {
        ProfilePhotoResult.Failure("Não foi possível remover sua foto de perfil. Tente novamente.")
    } finally {
        connection.disconnect()
    }
}

/**
 * Every failure path returns null: a blank id, a blank base URL, missing tokens, a non-2xx status
 * or an exception.
 */
suspend fun load(context: Context, patientId: String): ByteArray? = withContext(Dispatchers.IO) {
    if (patientId.isBlank()) return@withContext null
    val base = BuildConfig.CONSISTENCIA_CLOUD_RUN_BASE_URL
    if (base.isBlank()) return@withContext null
    val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext null
    val idToken = tokens.idToken?.takeIf { it.isNotBlank() } ?: return@withContext null
    // Form-style encoding keeps the id in one path segment. For example, "a/b c" becomes
    // "a%2Fb+c".
    val encoded = URLEncoder.encode(patientId, Charsets.UTF_8.name())
    val endpoint = "${base.trimEnd('/')}/v1/profile-photo/$encoded"
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 8_000
        readTimeout = 20_000
        setRequestProperty("Accept", "")
        setRequestProperty("Authorization", "Bearer $idToken")
        tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
    }
    try {
        // The whole response body is read into memory, with no size limit applied.
        if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else null
    } catch (_: Exception) {
        null
    } finally {
        connection.disconnect()
    }
}
}
