// Stand-in for the Firebase SDK's com.google.firebase.auth.FirebaseAuth, with the server-side calls
// of the Admin SDK (verifyIdToken, setCustomUserClaims, deleteUser) and the e-mails it "sends"
// (sentEmails). Accounts, ID tokens and reset codes live in memory, per FirebaseApp.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.finishedTask
import com.google.firebase.finishedVoidTask
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val uid: String, val email: String, var password: String, var claims: Map<String, Any> = emptyMap())
    private class IssuedToken(val uid: String, val claims: Map<String, Any>, val expiresAt: Long)

    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, IssuedToken>()
    private val resetCodes = HashMap<String, String>()
    private val emails = ArrayList<SentEmail>()
    private var emulator: Pair<String, Int>? = null

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val sentEmails: List<SentEmail>
        get() = synchronized(this) { emails.toList() }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = finishedTask {
        synchronized(this) {
            val clean = email.trim().lowercase()
            if (!clean.matches(Regex("[^@\\s]+@[^@\\s]+"))) {
                throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            }
            checkPassword(password)
            if (accounts.values.any { it.email == clean }) {
                throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            }
            val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), clean, password)
            accounts[account.uid] = account
            signIn(account)
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = finishedTask {
        synchronized(this) {
            val account = accounts.values.firstOrNull { it.email == email.trim().lowercase() && it.password == password }
                ?: throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is incorrect, malformed or has expired.")
            signIn(account)
        }
    }

    fun signOut() {
        currentUser = null
    }

    /** Unknown addresses succeed silently, as with e-mail enumeration protection. */
    fun sendPasswordResetEmail(email: String, settings: ActionCodeSettings? = null): Task<Void> = finishedVoidTask {
        synchronized(this) {
            val account = accounts.values.firstOrNull { it.email == email.trim().lowercase() } ?: return@finishedVoidTask
            val code = UUID.randomUUID().toString()
            resetCodes[code] = account.uid
            record(account.email, "resetPassword", code, settings?.linkDomain)
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = sendPasswordResetEmail(email, null)

    /** Gives the account's e-mail; the code stays valid until confirmPasswordReset uses it. */
    fun verifyPasswordResetCode(code: String): Task<String> = finishedTask {
        synchronized(this) { resetAccount(code).email }
    }

    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> = finishedVoidTask {
        synchronized(this) {
            val account = resetAccount(code)
            checkPassword(newPassword)
            account.password = newPassword
            resetCodes.remove(code)
        }
    }

    /**
     * Does nothing here; the SDK sets its language code from the device locale.
     */
    fun useAppLanguage() = Unit

    /**
     * The host and port are only stored; the SDK sends its auth calls to that emulator.
     */
    fun useEmulator(host: String, port: Int) {
        emulator = host to port
    }

    fun verifyIdToken(idToken: String): FirebaseToken = synchronized(this) {
        val issued = tokens[idToken]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        val account = issued?.let { accounts[it.uid] }
            ?: throw FirebaseAuthException("ERROR_INVALID_ID_TOKEN", "The ID token is invalid, has expired or its user was deleted.")
        FirebaseToken(account.uid, account.email, issued.claims)
    }

    /**
     * Claims are stored unchecked, while the Admin SDK rejects reserved claim names and claims
     * over 1000 characters of JSON.
     */
    fun setCustomUserClaims(uid: String, claims: Map<String, Any>?) = synchronized(this) {
        account(uid).claims = claims.orEmpty().toMap()
    }

    fun deleteUser(uid: String) = synchronized(this) {
        accounts.remove(account(uid).uid)
        resetCodes.values.removeAll { it == uid }
        // A deleted user's tokens stop verifying at once here, while the Admin SDK's verifyIdToken
        // without the revocation check accepts them until they expire.
        tokens.values.removeAll { it.uid == uid }
    }

    internal fun issueToken(uid: String): GetTokenResult = synchronized(this) {
        val account = accounts[uid] ?: throw FirebaseAuthInvalidUserException(
            "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."
        )
        val token = UUID.randomUUID().toString()
        val issued = IssuedToken(uid, account.claims, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)
        tokens[token] = issued
        GetTokenResult(token, issued.claims, issued.expiresAt)
    }

    internal fun sendEmailVerification(user: FirebaseUser) = synchronized(this) {
        record(account(user.uid).email, "verifyEmail", UUID.randomUUID().toString(), null)
    }

    private fun signIn(account: Account): AuthResult =
        AuthResult(FirebaseUser(this, account.uid, account.email).also { currentUser = it })

    private fun account(uid: String) = accounts[uid]
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    private fun resetAccount(code: String): Account = resetCodes[code]?.let(accounts::get) ?: throw FirebaseAuthException(
        "ERROR_INVALID_ACTION_CODE",
        "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."
    )

    private fun checkPassword(password: String) {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        }
    }

    private fun record(to: String, kind: String, code: String, linkDomain: String?) {
        val email = SentEmail(to, kind, "https://${linkDomain ?: "links.example"}/__/auth/action?mode=$kind&oobCode=$code")
        emails += email
        println("[Firebase stand-in] e-mail to ${email.to} (${email.kind}): ${email.link}")
    }

    companion object {
        private const val TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L

        @JvmStatic
        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = app.component(FirebaseAuth::class.java) { FirebaseAuth() }
    }
}
