// Stands in for Firebase Authentication (com.google.firebase.auth), a sign-in service not served
// here: accounts are kept in memory for the app's process, by e-mail (case ignored) and password,
// by Facebook access token (FacebookAuthProvider.getCredential), or anonymous (a new one each time).
// Verification: an account becomes verified when its verification mail is "sent"
// (FirebaseUser.sendEmailVerification marks it verified). Mails are written to the Android log
// under the tag "FirebaseAuth"; a password reset mail changes nothing.
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.runTask
import java.util.UUID

class FirebaseAuth private constructor() {
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> = runTask {
        if (email.lowercase() in accounts) throw Exception("The email address is already in use by another account.")
        val user = FirebaseUser(email, "password")
        accounts[email.lowercase()] = password to user
        user.also { currentUser = it }
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> = runTask {
        val (stored, user) = accounts[email.lowercase()] ?: throw noUser()
        if (stored != password) throw Exception("The password is invalid or the user does not have a password.")
        user.also { currentUser = it }
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> = runTask {
        val key = credential.provider + ":" + credential.token
        accounts.getOrPut(key) { "" to FirebaseUser(null, credential.provider) }.second.also { currentUser = it }
    }

    fun signInAnonymously(): Task<FirebaseUser> = runTask { FirebaseUser(null, null).also { currentUser = it } }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void?> = runTask {
        if (email.lowercase() !in accounts) throw noUser()
        Log.i("FirebaseAuth", "Password reset mail sent to $email")
        null
    }

    fun signOut() {
        currentUser = null
    }

    private fun noUser() =
        Exception("There is no user record corresponding to this identifier. The user may have been deleted.")

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** An account; provider is "password" or "facebook.com", null for an anonymous one. */
class FirebaseUser internal constructor(val email: String?, provider: String?) {
    val uid: String = UUID.randomUUID().toString().replace("-", "")
    val displayName: String? = null
    val isAnonymous: Boolean = provider == null
    val providerData: List<UserInfo> = listOfNotNull(provider?.let(::UserInfo))

    var isEmailVerified = false
        private set

    fun sendEmailVerification(): Task<Void?> = runTask {
        Log.i("FirebaseAuth", "Verification mail sent to $email")
        isEmailVerified = true
        null
    }
}

class UserInfo internal constructor(val providerId: String)

class AuthCredential internal constructor(internal val provider: String, internal val token: String)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken)
}
