// Stand-in for the app's backend (the HTTP JSON service under /v1/... and /ready): an HTTP server
// on this machine, at the address of BuildConfig.BACKEND_BASE_URL, with its own in-memory data and
// the Firebase stand-in's accounts and documents as the server side. This file: server, routing,
// caller identity and the helpers the other files share.
package br.com.pelbevel.app.backend

import br.com.pelbevel.app.BuildConfig
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BackendStandIn {
    private var server: HttpServer? = null
    private val routes = mutableListOf<Route>()
    internal var data = Data()
        private set

    init {
        telehealthRoutes()
        sessionRoutes()
        financeRoutes()
        adminRoutes()
        accountRoutes()
        acolherRoutes()
    }

    /** Binds 127.0.0.1 at the port of BuildConfig.BACKEND_BASE_URL with fresh in-memory state. */
    @Synchronized
    fun start() {
        stop()
        data = Data()
        val port = URL(BuildConfig.BACKEND_BASE_URL).port
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // No executor: one thread serves the requests in turn, so the data needs no locks.
            createContext("/") { exchange -> serve(exchange) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    internal fun route(method: String, pattern: String, handler: (Call) -> Any) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            Reply(e.status, JSONObject().put("error", e.error))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSONObject().put("error", "internal_error"))
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        // No kept-alive connections: a restarted server never meets a client's stale socket.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val matches = routes.mapNotNull { route -> route.match(segments)?.let { route to it } }
        if (matches.isEmpty()) fail(404, "not_found")
        val (route, params) = matches.firstOrNull { it.first.method == exchange.requestMethod } ?: fail(405, "method_not_allowed")
        val call = Call(
            exchange.requestMethod, params, query, exchange.requestBody.use { it.readBytes() },
            exchange.requestHeaders.getFirst("Authorization"),
        )
        return when (val result = route.handler(call)) {
            is Reply -> result
            is JSONObject -> Reply(200, result)
            else -> error("Unexpected reply $result")
        }
    }
}

internal class Route(val method: String, private val parts: List<String>, val handler: (Call) -> Any) {
    fun match(segments: List<String>): Map<String, String>? {
        if (segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment else if (part != segment) return null
        }
        return params
    }
}

internal class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8") {
    constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray(Charsets.UTF_8))
}

internal class HttpError(val status: Int, val error: String) : RuntimeException(error)

internal fun fail(status: Int, error: String): Nothing = throw HttpError(status, error)

internal fun ok(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { put("ok", true); pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

/** One request: its path parameters, query, body and (resolved on first use) its caller. */
internal class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: ByteArray,
    private val authorization: String?,
) {
    val json: JSONObject by lazy {
        val text = String(body, Charsets.UTF_8)
        runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { fail(400, "invalid_json") }
    }

    /** The signed-in caller; 401 without a valid ID token. */
    val user: Caller by lazy {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrBlank() || token == "null") fail(401, "unauthenticated")
        val verified = runCatching { FirebaseAuth.getInstance().verifyIdToken(token) }.getOrElse { fail(401, "invalid_token") }
        Caller(verified.uid, verified.email.orEmpty(), verified.claims, userDoc(verified.uid))
    }

    fun param(name: String): String = params.getValue(name)

    fun string(name: String): String = json.optString(name).trim()

    fun requireString(name: String): String = string(name).ifBlank { fail(400, "${name}_required") }

    fun requireLong(name: String): Long =
        (json.opt(name) as? Number)?.toLong() ?: fail(400, "${name}_required")

    fun longQuery(name: String): Long? = query[name]?.toLongOrNull()
}

/** The caller as the token claims and the users/{uid} document describe them. */
internal class Caller(val uid: String, val email: String, val claims: Map<String, Any>, private val profile: DocumentSnapshot?) {
    val name: String get() = profile?.getString("name").orEmpty()
    val role: String get() = profile?.getString("role") ?: "PATIENT"
    val isAdmin: Boolean get() = claims["admin"] == true || role == "ADMIN"
    val isPatient: Boolean get() = role == "PATIENT"
    val isApprovedPsychologist: Boolean
        get() = claims["psychologist"] == true ||
            (role == "PSYCHOLOGIST" && profile?.getString("professionalStatus") == "APPROVED")

    fun requirePatient(): Caller = apply { if (!isPatient) fail(403, "patient_only") }
    fun requirePsychologist(): Caller = apply { if (!isApprovedPsychologist) fail(403, "psychologist_required") }
    fun requireAdmin(): Caller = apply { if (!isAdmin) fail(403, "admin_required") }
}

// ---- Firestore, shared with the Firebase stand-in (the server side reads and writes it directly) ----

internal val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

internal fun userDoc(uid: String): DocumentSnapshot? = doc("users", uid)

internal fun doc(collection: String, id: String): DocumentSnapshot? =
    Tasks.await(db.collection(collection).document(id).get()).takeIf { it.exists() }

internal fun setDoc(collection: String, id: String, values: Map<String, Any?>) {
    Tasks.await(db.collection(collection).document(id).set(values))
}

internal fun updateDoc(collection: String, id: String, values: Map<String, Any?>) {
    Tasks.await(db.collection(collection).document(id).update(values))
}

internal fun deleteDoc(collection: String, id: String) {
    Tasks.await(db.collection(collection).document(id).delete())
}

internal fun docsWhere(collection: String, field: String, value: Any): List<DocumentSnapshot> =
    Tasks.await(db.collection(collection).whereEqualTo(field, value).get()).documents

internal fun displayName(uid: String): String = userDoc(uid)?.getString("name").orEmpty()

/** The professional a patient is linked to: shares/{patientId} while its relationship is active. */
internal fun linkedProfessionalId(patientId: String): String? =
    doc("shares", patientId)?.takeIf { it.getString("relationshipStatus") in setOf(null, "ACTIVE") }?.getString("professionalId")

internal fun isLinked(professionalId: String, patientId: String): Boolean = linkedProfessionalId(patientId) == professionalId

/** CRP "05/12345" stored whole; the client joins region and number itself, so the number goes without its region. */
internal fun crpNumberOnly(crp: String?, region: String?): String =
    crp.orEmpty().removePrefix(region.orEmpty()).trimStart('/', '.', '-')

// ---- small shared helpers ----

internal val ZONE: ZoneId = ZoneId.of("America/Sao_Paulo")

internal fun now(): Long = System.currentTimeMillis()

internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")

internal fun randomToken(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

internal fun localDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate()

internal fun LocalDate.startMillis(): Long = atStartOfDay(ZONE).toInstant().toEpochMilli()

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it).trim() }.filter { it.isNotEmpty() }

/** Every piece of state the stand-in keeps itself; a new one on each start(). */
internal class Data {
    val appointments = linkedMapOf<String, Appointment>()
    val requests = linkedMapOf<String, TeleRequest>()
    val availability = mutableMapOf<String, Availability>()
    val lateTolerance = mutableMapOf<String, Int>()
    val financeSettings = mutableMapOf<String, JSONObject>()
    val financeRecords = linkedMapOf<String, FinanceRecord>()
    val patientFinance = mutableMapOf<String, PatientFinance>()
    val expenses = mutableListOf<Expense>()
    val invites = mutableMapOf<String, Invite>()
    val endedLinks = mutableListOf<Pair<String, String>>()
    val photos = mutableMapOf<String, Photo>()
    val devices = mutableMapOf<String, MutableSet<String>>()
    val feedback = linkedMapOf<String, JSONObject>()
    val events = mutableListOf<ProductEvent>()
    val aiUsage = mutableListOf<Pair<String, Long>>()
    val acolher = linkedMapOf<String, AcolherRequest>()
    val volunteers = mutableMapOf<String, Boolean>()
    val startedAt = now()
}
