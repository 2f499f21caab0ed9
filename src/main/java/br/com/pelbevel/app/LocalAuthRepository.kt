/*
 * Keeps local user accounts in SharedPreferences as one JSON array string, plus the id of the
 * signed-in user under a separate key. Every read goes through loadUsers and every change rewrites
 * the whole array through saveUsers, so each update method follows the same load, copy the
 * matching profile, save cycle. Passwords are never stored as given: register draws a 16-byte
 * random salt and keeps only the Base64 salt and the PBKDF2 hash, which login recomputes and
 * compares.
 */
package br.com.pelbevel.app

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class LocalAuthRepository(context: Context) {
    private val prefs = context.getSharedPreferences("consistencia_auth_demo", Context.MODE_PRIVATE)
    private val secureRandom = SecureRandom()

    fun currentUser(): LocalUser? {
        val currentUserId = prefs.getString(KEY_CURRENT_USER_ID, null) ?: return null
        return loadUsers().firstOrNull { it.profile.id == currentUserId }?.profile
    }

    fun register(name: String, email: String, password: String, role: UserRole): Pair<LocalUser?, String?> {
        val cleanName = name.trim()
        val cleanEmail = email.trim().lowercase()

        // Each check returns a (null, message) pair, so callers read the first element on success
        // and the second on failure, never both.
        if (cleanName.length < 2) return null to "Digite seu nome."
        if (!cleanEmail.contains("@")) return null to "Digite um e-mail válido."
        if (password.length < 8) return null to "Use uma senha com pelo menos 8 caracteres."

        val users = loadUsers().toMutableList()
        if (users.any { it.profile.email.equals(cleanEmail, ignoreCase = true) }) {
            return null to "Já existe uma conta local com este e-mail."
        }

        val salt = ByteArray(16).also(secureRandom::nextBytes)
        val hash = hashPassword(password, salt)
        val userId = UUID.randomUUID().toString()
        // The code comes from the random UUID's first six characters, e.g. "3f2a9c1e-..." gives
        // "PSI-3F2A9C"; findProfessionalByCode matches against it.
        val professionalCode = if (role == UserRole.PSYCHOLOGIST) {
            "PSI-" + userId.take(6).uppercase()
        } else {
            null
        }
        // Only PSYCHOLOGIST accounts get APPROVED here; all other roles get NOT_APPLICABLE,
        // matching the defaults loadUsers applies to entries with no status.
        val professionalStatus = if (role == UserRole.PSYCHOLOGIST) {
            ProfessionalStatus.APPROVED
        } else {
            ProfessionalStatus.NOT_APPLICABLE
        }
        // consentAt 0 and "pending" mark that no consent has been recorded; updateConsent replaces
        // both.
        val profile = LocalUser(
            id = userId,
            name = cleanName,
            email = cleanEmail,
            consentAt = 0L,
            consentVersion = "pending",
            role = role,
            professionalCode = professionalCode,
            professionalStatus = professionalStatus
        )

        // A 16-byte salt encodes to 24 Base64 characters and the 256-bit hash to 44; NO_WRAP keeps
        // both on one line inside the JSON.
        users += StoredUser(
            profile = profile,
            saltBase64 = Base64.encodeToString(salt, Base64.NO_WRAP),
            passwordHashBase64 = Base64.encodeToString(hash, Base64.NO_WRAP)
        )
        saveUsers(users)
        // The new account is signed in right away, written after the user list so the stored id
        // refers to a saved entry.
        prefs.edit().putString(KEY_CURRENT_USER_ID, profile.id).apply()
        return profile to null
    }

    fun login(email: String, password: String): Pair<LocalUser?, String?> {
        val cleanEmail = email.trim().lowercase()
        val stored = loadUsers().firstOrNull { it.profile.email.equals(cleanEmail, ignoreCase = true) }
            ?: return null to "Conta local não encontrada."

        // Recomputing with the stored salt reproduces the stored hash only when the password
        // matches.
        val salt = Base64.decode(stored.saltBase64, Base64.NO_WRAP)
        val expected = Base64.decode(stored.passwordHashBase64, Base64.NO_WRAP)
        val actual = hashPassword(password, salt)
        // MessageDigest.isEqual compares the whole arrays instead of returning at the first
        // differing byte.
        if (!MessageDigest.isEqual(expected, actual)) return null to "Senha incorreta."

        prefs.edit().putString(KEY_CURRENT_USER_ID, stored.profile.id).apply()
        return stored.profile to null
    }

    fun logout() {
        prefs.edit().remove(KEY_CURRENT_USER_ID).apply()
    }

    fun updateConsent(userId: String) {
        // An unknown userId leaves every entry unchanged, but the list is still rewritten.
        val users = loadUsers().map { user ->
            if (user.profile.id == userId) {
                user.copy(profile = user.profile.copy(consentAt = System.currentTimeMillis(), consentVersion = CURRENT_CONSENT_VERSION))
            } else {
                user
            }
        }
        saveUsers(users)
    }

    fun updatePhoneNumber(userId: String, phoneNumber: String) {
        val users = loadUsers().map { user ->
            if (user.profile.id == userId) {
                user.copy(profile = user.profile.copy(phoneNumber = phoneNumber))
            } else {
                user
            }
        }
        saveUsers(users)
    }

    fun updatePatientProfile(userId: String, name: String, address: String, birthDate: String) {
        val users = loadUsers().map { user ->
            if (user.profile.id == userId) {
                user.copy(
                    profile = user.profile.copy(
                        name = name,
                        address = address.trim(),
                        birthDate = birthDate.trim()
                    )
                )
            } else {
                user
            }
        }
        saveUsers(users)
    }

    fun updateProfessionalPresentation(userId: String, approach: String, skills: List<String>) {
        val users = loadUsers().map { user ->
            if (user.profile.id == userId) {
                user.copy(
                    profile = user.profile.copy(
                        professionalApproach = approach,
                        professionalSkills = skills
                    )
                )
            } else {
                user
            }
        }
        saveUsers(users)
    }

    /**
     * The signed-in id is cleared only when it belongs to the deleted user, so deleting another
     * account keeps the current session.
     */
    fun deleteUser(userId: String) {
        saveUsers(loadUsers().filterNot { it.profile.id == userId })
        if (prefs.getString(KEY_CURRENT_USER_ID, null) == userId) {
            prefs.edit().remove(KEY_CURRENT_USER_ID).apply()
        }
    }

    fun allProfiles(): List<LocalUser> = loadUsers().map { it.profile }

    fun findProfessionalByCode(code: String): LocalUser? {
        // Lookup ignores case and surrounding spaces, so " psi-3f2a9c " finds "PSI-3F2A9C", but
        // only for an approved psychologist.
        val normalized = code.trim().uppercase()
        return allProfiles().firstOrNull {
            it.role == UserRole.PSYCHOLOGIST &&
                it.professionalStatus == ProfessionalStatus.APPROVED &&
                it.professionalCode?.uppercase() == normalized
        }
    }

    private fun hashPassword(password: String, salt: ByteArray): ByteArray {
        // PBKDF2 with HMAC-SHA256, 120,000 iterations and a 256-bit key; login and register must
        // use the same parameters or stored hashes stop matching.
        val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Runs even when key derivation throws, clearing the spec's copy of the password
            // characters.
            spec.clearPassword()
        }
    }

    /**
     * runCatching wraps the whole parse, so if any single entry lacks a required key such as "id"
     * or "salt", the result is an empty list, not a partial one.
     */
    private fun loadUsers(): List<StoredUser> = runCatching {
        val array = JSONArray(prefs.getString(KEY_USERS, "[]") ?: "[]")
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    StoredUser(
                        profile = LocalUser(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            email = item.getString("email"),
                            consentAt = item.getLong("consentAt"),
                            consentVersion = item.optString("consentVersion", "legacy"),
                            role = runCatching { UserRole.valueOf(item.optString("role", UserRole.PATIENT.name)) }.getOrDefault(
                                UserRole.PATIENT
                            ),
                            professionalCode = item.optString("professionalCode").takeIf { it.isNotBlank() },
                            professionalStatus = runCatching {
                                // With no stored status, the default follows the raw role string:
                                // "PSYCHOLOGIST" gives APPROVED, anything else, including a
                                // missing role, gives NOT_APPLICABLE; an unknown stored value
                                // gives NOT_APPLICABLE.
                                ProfessionalStatus.valueOf(
                                    item.optString(
                                        "professionalStatus",
                                        if (item.optString("role") == UserRole.PSYCHOLOGIST.name) {
                                            ProfessionalStatus.APPROVED.name
                                        } else {
                                            ProfessionalStatus.NOT_APPLICABLE.name
                                        }
                                    )
                                )
                            }.getOrDefault(ProfessionalStatus.NOT_APPLICABLE),
                            crpNumber = item.optString("crpNumber").takeIf { it.isNotBlank() },
                            crpRegion = item.optString("crpRegion").takeIf { it.isNotBlank() },
                            phoneNumber = item.optString("phoneNumber").takeIf { it.isNotBlank() },
                            address = item.optString("address").takeIf { it.isNotBlank() },
                            birthDate = item.optString("birthDate").takeIf { it.isNotBlank() },
                            professionalApproach = item.optString("professionalApproach"),
                            professionalSkills = item.optJSONArray("professionalSkills").toStringList()
                        ),
                        saltBase64 = item.getString("salt"),
                        passwordHashBase64 = item.getString("passwordHash")
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Nullable fields are written as empty strings; loadUsers turns blank strings back into null,
     * so null round-trips. professionalApproach has no such mapping and stays a plain string.
     */
    private fun saveUsers(users: List<StoredUser>) {
        val array = JSONArray()
        users.forEach {
            array.put(
                JSONObject().apply {
                    put("id", it.profile.id)
                    put("name", it.profile.name)
                    put("email", it.profile.email)
                    put("consentAt", it.profile.consentAt)
                    put("consentVersion", it.profile.consentVersion)
                    put("role", it.profile.role.name)
                    put("professionalCode", it.profile.professionalCode.orEmpty())
                    put("professionalStatus", it.profile.professionalStatus.name)
                    put("crpNumber", it.profile.crpNumber.orEmpty())
                    put("crpRegion", it.profile.crpRegion.orEmpty())
                    put("phoneNumber", it.profile.phoneNumber.orEmpty())
                    put("address", it.profile.address.orEmpty())
                    put("birthDate", it.profile.birthDate.orEmpty())
                    put("professionalApproach", it.profile.professionalApproach)
                    put("professionalSkills", JSONArray(it.profile.professionalSkills))
                    put("salt", it.saltBase64)
                    put("passwordHash", it.passwordHashBase64)
                }
            )
        }
        // apply writes asynchronously, but later reads on the same preferences already see the new
        // value in memory.
        prefs.edit().putString(KEY_USERS, array.toString()).apply()
    }

    /**
     * A missing array gives an empty list, and blank entries are dropped, so ["CBT", "", " "]
     * loads as ["CBT"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    /**
     * KEY_USERS holds the serialized array; KEY_CURRENT_USER_ID holds the signed-in user's id and
     * is absent when no one is signed in.
     */
    private companion object {
        const val KEY_USERS = "users"
        const val KEY_CURRENT_USER_ID = "current_user_id"
    }
}
