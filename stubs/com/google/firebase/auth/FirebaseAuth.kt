// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry here serves:
// a plain sign-in service kept in memory, one per process, that lets the app's code run.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.util.Locale

/**
 * Accounts by e-mail (with a password, or none for a Google account) and the signed-in user.
 * The state changes at once; the Task answers on the main looper.
 */
class FirebaseAuth private constructor() {

    private class Account(val password: String?, val user: FirebaseUser)

    /**
     * Accounts live only in this map and end with the process, whereas Firebase keeps them on its
     * servers and the signed-in user on the device.
     */
    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /** Makes an account and signs it in. Refuses an e-mail already used and a short password. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val key = email.trim().lowercase(Locale.ROOT)
        when {
            !key.contains('@') -> throw Exception("The email address is badly formatted.")
            key in accounts -> throw Exception("The email address is already in use by another account.")
            password.length < 6 -> throw Exception("The given password is invalid. [ Password should be at least 6 characters ]")
        }
        FirebaseUser(email.trim(), null, null).also { accounts[key] = Account(password, it) }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val account = accounts[email.trim().lowercase(Locale.ROOT)]
            ?: throw Exception("There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) throw Exception("The password is invalid or the user does not have a password.")
        account.user
    }

    /**
     * Signs in the Google account of [credential]. Its e-mail, name and picture are read from the
     * ID token when that is a JWT; an account not seen before is made.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn {
        val token = credential.idToken ?: credential.accessToken
            ?: throw Exception("A Google ID token or access token is required.")
        val claims = try {
            // The payload is read without checking the token's signature or asking a server,
            // whereas Firebase verifies the credential with its backend.
            val payload = token.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
        val email = claims.optString("email").ifEmpty { null }
        val key = email?.lowercase(Locale.ROOT) ?: "google:" + claims.optString("sub").ifEmpty { token }
        accounts.getOrPut(key) {
            val name = claims.optString("name").ifEmpty { null }
            val picture = claims.optString("picture").ifEmpty { null }?.let { Uri.parse(it) }
            Account(null, FirebaseUser(email, name, picture))
        }.user
    }

    fun signOut() {
        // Firebase also notifies its auth state listeners on sign-out; this stub has none.
        currentUser = null
    }

    /** Forgets every account and signs out, for tests that share the process. */
    @VisibleForTesting
    fun resetForTesting() {
        accounts.clear()
        currentUser = null
    }

    private fun signIn(find: () -> FirebaseUser): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        val outcome = runCatching(find)
        outcome.onSuccess { currentUser = it }
        Handler(Looper.getMainLooper()).post {
            outcome.fold(
                { user -> source.setResult(object : AuthResult { override val user = user }) },
                { source.setException(it as? Exception ?: Exception(it)) }
            )
        }
        return source.task
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/**
 * There is no uid here, unlike Firebase's FirebaseUser, which always has one.
 */
class FirebaseUser internal constructor(val email: String?, val displayName: String?, val photoUrl: Uri?)

interface AuthResult {
    val user: FirebaseUser?
}

/** What a provider hands over to sign in with. */
class AuthCredential internal constructor(internal val idToken: String?, internal val accessToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken, accessToken)
}
