/*
 * Calls the backend's finance endpoints over HTTP with JSON and turns the replies into the app's
 * finance models. Each call moves to Dispatchers.IO and goes through the private request helper,
 * which builds the URL from BACKEND_BASE_URL, adds the auth headers and returns the parsed body or
 * null. Loaders pass that null on as a null result, and savers return true only when request
 * returned an object. The private JSONArray and JSONObject extensions at the bottom do the mapping
 * field by field, using opt getters so that missing keys become 0, empty strings or empty lists.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state between calls, and each call opens and disconnects its own connection.
 */
object FinanceGateway {

    /**
     * If this is blank, request returns null before any network work, so every loader yields null
     * and every saver yields false.
     */
    private const val API_BASE_URL = BuildConfig.BACKEND_BASE_URL

    internal suspend fun loadProfessionalDashboard(
        context: Context,
        period: FinancePeriod,
    ): ProfessionalFinanceSnapshot? = withContext(Dispatchers.IO) {
        // period.wire goes into the query string as it is, while the id-based paths below are
        // URL-encoded first.
        val payload = request(context, "GET", "/v1/finance/dashboard?period=${period.wire}")
            ?: return@withContext null
        // A missing "summary" or "settings" object becomes an empty one, so each field below falls
        // back to the opt default (0, 0L or an empty string) instead of failing the whole
        // snapshot.
        val summary = payload.optJSONObject("summary") ?: JSONObject()
        val settings = payload.optJSONObject("settings") ?: JSONObject()
        // occupancyPercent stays null when the key is absent or not a number, which tells
        // "unknown" apart from the 0 that optInt would give; a reply of 72.9 becomes 72 because
        // toInt truncates.
        ProfessionalFinanceSnapshot(
            summary = FinanceSummary(
                activePatients = summary.optInt("activePatients"),
                inactivePatients = summary.optInt("inactivePatients"),
                completedSessions = summary.optInt("completedSessions"),
                expectedRevenueCents = summary.optLong("expectedRevenueCents"),
                receivedRevenueCents = summary.optLong("receivedRevenueCents"),
                receivableCents = summary.optLong("receivableCents"),
                overdueCents = summary.optLong("overdueCents"),
                expensesCents = summary.optLong("expensesCents"),
                resultCents = summary.optLong("resultCents"),
                receivedPercent = summary.optInt("receivedPercent"),
                pendingPayments = summary.optInt("pendingPayments"),
                occupancyPercent = summary.opt("occupancyPercent")
                    .let { value -> (value as? Number)?.toInt() },
            ),
            settings = FinanceSettings(
                methods = settings.optJSONArray("paymentMethods").toStringList(),
                pixKey = settings.optString("pixKey"),
                transferBank = settings.optString("transferBank"),
                transferAgency = settings.optString("transferAgency"),
                transferAccount = settings.optString("transferAccount"),
                updatedAt = settings.optLong("updatedAt"),
            ),
            records = payload.optJSONArray("records").toFinanceRecords(),
            expenses = payload.optJSONArray("expenses").toFinanceExpenses(),
        )
    }

    suspend fun saveSettings(
        context: Context,
        methods: Set<String>,
        pixKey: String,
        transferBank: String,
        transferAgency: String,
        transferAccount: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // The four text fields are trimmed before sending, and the methods set is sent as a JSON
        // array in the set's iteration order.
        val payload = JSONObject()
            .put("paymentMethods", JSONArray(methods.toList()))
            .put("pixKey", pixKey.trim())
            .put("transferBank", transferBank.trim())
            .put("transferAgency", transferAgency.trim())
            .put("transferAccount", transferAccount.trim())
        // Success means a 2xx reply; an empty 2xx body still counts, because request turns it into
        // a placeholder object.
        request(context, "PUT", "/v1/finance/settings", payload) != null
    }

    suspend fun loadPatientDetail(context: Context, patientId: String): PatientFinanceDetail? =
        withContext(Dispatchers.IO) {
            // URLEncoder applies form encoding, so an id like "a/b c" becomes "a%2Fb+c" and stays
            // within a single path segment.
            val encoded = URLEncoder.encode(patientId, Charsets.UTF_8.name())
            val payload = request(context, "GET", "/v1/finance/patients/$encoded")
                ?: return@withContext null
            payload.toPatientFinanceDetail()
        }

    suspend fun savePatientProfile(
        context: Context,
        patientId: String,
        sessionValueCents: Long,
        active: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(patientId, Charsets.UTF_8.name())
        // The ACTIVE/INACTIVE string sent here is the same one toPatientFinanceDetail reads back
        // into the active flag.
        request(
            context,
            "PUT",
            "/v1/finance/patients/$encoded",
            JSONObject()
                .put("sessionValueCents", sessionValueCents)
                .put("status", if (active) "ACTIVE" else "INACTIVE"),
        ) != null
    }

    suspend fun updateRecord(
        context: Context,
        appointmentId: String,
        status: FinancePaymentStatus,
        amountReceivedCents: Long? = null,
        paymentMethod: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        // Status is always sent; the optional fields are added only when they have a value.
        val payload = JSONObject().put("status", status.wire)
        // A value of 0 is still sent; only null leaves the key out.
        amountReceivedCents?.let { payload.put("amountReceivedCents", it) }
        // A blank method is left out, the same as null, so the request cannot send an empty
        // method.
        paymentMethod?.takeIf { it.isNotBlank() }?.let { payload.put("paymentMethod", it) }
        request(context, "PUT", "/v1/finance/records/$encoded", payload) != null
    }

    /** One session's record, as the professional sees it; null when it cannot be read. */
    suspend fun loadRecord(context: Context, appointmentId: String): FinanceRecord? =
        withContext(Dispatchers.IO) {
            val encoded = URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
            // Returns null both when the request fails and when the reply has no "record" object.
            val record = request(context, "GET", "/v1/finance/records/$encoded")?.optJSONObject("record")
                ?: return@withContext null
            // Wrapping the single object in an array reuses the list mapper, and first() is safe
            // because that array holds exactly one element.
            JSONArray().put(record).toFinanceRecords().first()
        }

    suspend fun addExpense(
        context: Context,
        description: String,
        category: String,
        amountCents: Long,
        date: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        // Description and category are trimmed, and the date is sent as the raw Long without any
        // conversion.
        request(
            context,
            "POST",
            "/v1/finance/expenses",
            JSONObject()
                .put("description", description.trim())
                .put("category", category.trim())
                .put("amountCents", amountCents)
                .put("date", date),
        ) != null
    }

    suspend fun loadPatientSelf(context: Context): PatientFinanceSelfView? =
        withContext(Dispatchers.IO) {
            val payload = request(context, "GET", "/v1/finance/me") ?: return@withContext null
            PatientFinanceSelfView(
                sessionValueCents = payload.optLong("sessionValueCents"),
                preferredPaymentMethod = payload.optString("preferredPaymentMethod"),
                acceptedPaymentMethods = payload.optJSONArray("acceptedPaymentMethods").toStringList(),
                nextSessionAppointmentId = payload.optString("nextSessionAppointmentId"),
                nextSessionAt = payload.optLong("nextSessionAt"),
                nextSessionValueCents = payload.optLong("nextSessionValueCents"),
                nextSessionPaymentStatus = FinancePaymentStatus.fromWire(
                    payload.optString("nextSessionPaymentStatus", "RECEIVABLE"),
                ),
                nextSessionPaymentMethod = payload.optString("nextSessionPaymentMethod"),
                pixKey = payload.optString("pixKey"),
                transferBank = payload.optString("transferBank"),
                transferAgency = payload.optString("transferAgency"),
                transferAccount = payload.optString("transferAccount"),
                records = payload.optJSONArray("records").toFinanceRecords(),
            )
        }

    suspend fun savePreferredMethod(context: Context, method: String): Boolean =
        withContext(Dispatchers.IO) {
            // The chosen method is sent exactly as given, with no trimming or blank check, unlike
            // updateRecord.
            request(
                context,
                "PUT",
                "/v1/finance/me/payment-method",
                JSONObject().put("paymentMethod", method),
            ) != null
        }

    suspend fun saveSessionPaymentMethod(
        context: Context,
        appointmentId: String,
        method: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Same encoding as the other record calls, so the "/patient-method" suffix stays a
        // separate path segment.
        val encoded = URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        request(
            context,
            "PUT",
            "/v1/finance/records/$encoded/patient-method",
            JSONObject().put("paymentMethod", method),
        ) != null
    }

    suspend fun reportPayment(
        context: Context,
        appointmentId: String,
        paymentMethod: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        // Uses POST, unlike the PUT updates above, and reports the method that the patient says
        // was used.
        request(
            context,
            "POST",
            "/v1/finance/records/$encoded/report-payment",
            JSONObject().put("paymentMethod", paymentMethod),
        ) != null
    }

    // Requisição autenticada; devolve null sem tokens, em erro ou em resposta fora de 2xx.
    private suspend fun request(
        context: Context,
        method: String,
        path: String,
        payload: JSONObject? = null,
    ): JSONObject? {
        // Both checks return before a connection is opened, so without a base URL or tokens no
        // network traffic happens.
        if (API_BASE_URL.isBlank()) return null
        val authTokens = CloudAuthTokenProvider.tokensOrNull(context)
            ?: return null
        // Trimming trailing slashes stops a base ending in "api/" from producing "api//v1/..."
        // when joined with a path that starts with "/".
        val endpoint = API_BASE_URL.trimEnd('/') + path
        return runCatching {
            // runCatching turns any thrown error, such as a malformed URL, a timeout or invalid
            // JSON, into a null result for the caller.
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Connection setup may take up to 8 seconds and each read up to 20 seconds before
                // the call throws and yields null.
                connection.connectTimeout = 8_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("Accept", "application/json")
                // Each header is added only when its token is non-blank, so a request may go out
                // with one header, both or neither.
                authTokens.idToken?.takeIf { it.isNotBlank() }?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
                authTokens.appCheckToken?.takeIf { it.isNotBlank() }?.let {
                    connection.setRequestProperty("X-Firebase-AppCheck", it)
                }
                // The body is written only for calls that pass a payload, so the GET loaders send
                // no body and no Content-Type.
                if (payload != null) {
                    connection.doOutput = true
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8",
                    )
                    connection.outputStream.use {
                        it.write(payload.toString().toByteArray(Charsets.UTF_8))
                    }
                }
                val code = connection.responseCode
                // The error stream is read on non-2xx replies too, but its text is dropped just
                // below; either stream may be null, which orEmpty turns into "".
                val text = (if (code in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) return@runCatching null
                // An empty 2xx body becomes {"ok":true} so that savers still see a non-null
                // result; a body that is not a JSON object throws and ends as null.
                if (text.isBlank()) JSONObject().put("ok", true) else JSONObject(text)
            } finally {
                // disconnect runs in finally, so the connection is released on success, on a
                // non-2xx reply and on an exception.
                connection.disconnect()
            }
        }.getOrNull()
    }
}

/**
 * A null array, meaning the key was missing, gives an empty list; each element is read by index
 * through optString.
 */
private fun JSONArray?.toStringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).map(::optString)

/**
 * Each element must be a JSON object, because getJSONObject throws otherwise and this mapper does
 * not catch it; the fields inside fall back to opt defaults.
 */
private fun JSONArray?.toFinanceRecords(): List<FinanceRecord> =
    if (this == null) emptyList() else (0 until length()).map { index ->
        val item = getJSONObject(index)
        FinanceRecord(
            appointmentId = item.optString("appointmentId"),
            patientId = item.optString("patientId"),
            patientName = item.optString("patientName"),
            sessionDate = item.optLong("sessionDate"),
            amountCents = item.optLong("amountCents"),
            amountReceivedCents = item.optLong("amountReceivedCents"),
            paymentMethod = item.optString("paymentMethod"),
            status = FinancePaymentStatus.fromWire(item.optString("status")),
            paymentReportedAt = item.optLong("paymentReportedAt"),
            paidConfirmedAt = item.optLong("paidConfirmedAt"),
            updatedAt = item.optLong("updatedAt"),
        )
    }

/**
 * Same pattern as toFinanceRecords: a null array gives an empty list, and each element is read as
 * an object whose missing fields become "" or 0.
 */
private fun JSONArray?.toFinanceExpenses(): List<FinanceExpense> =
    if (this == null) emptyList() else (0 until length()).map { index ->
        val item = getJSONObject(index)
        FinanceExpense(
            id = item.optString("id"),
            description = item.optString("description"),
            category = item.optString("category"),
            amountCents = item.optLong("amountCents"),
            date = item.optLong("date"),
        )
    }

// "status" is the ACTIVE/INACTIVE value that savePatientProfile sends.
private fun JSONObject.toPatientFinanceDetail(): PatientFinanceDetail = PatientFinanceDetail(
    patientId = optString("patientId"),
    patientName = optString("patientName"),
    active = optString("status", "ACTIVE") == "ACTIVE",
    sessionValueCents = optLong("sessionValueCents"),
    preferredPaymentMethod = optString("preferredPaymentMethod"),
    acceptedPaymentMethods = optJSONArray("acceptedPaymentMethods").toStringList(),
    totalSessions = optInt("totalSessions"),
    paidSessions = optInt("paidSessions"),
    pendingSessions = optInt("pendingSessions"),
    totalReceivedCents = optLong("totalReceivedCents"),
    totalPendingCents = optLong("totalPendingCents"),
    lastPaymentAt = optLong("lastPaymentAt"),
    records = optJSONArray("records").toFinanceRecords(),
)
