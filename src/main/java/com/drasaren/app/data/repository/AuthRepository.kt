/*
 * Signs the user in with a two-step e-mail code. requestCode sends the trimmed address and
 * remembers it in pendingEmail. verifyCode then pairs that address with the typed code and stores
 * the returned token through SessionStore. The calls must come in that order, and each returns a
 * Result instead of throwing.
 */
package com.drasaren.app.data.repository

import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.data.remote.auth.AuthApi
import com.drasaren.app.data.remote.auth.CodeRequestBody
import com.drasaren.app.data.remote.auth.VerifyCodeBody
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Connexion par code reçu par e-mail. */
@Singleton
class AuthRepository @Inject constructor(
    private val api: AuthApi,
    private val sessionStore: SessionStore,
) {
    /** E-mail auquel le dernier code a été envoyé ; lu par [verifyCode]. */
    var pendingEmail: String? = null

    /**
     * Emits only when the state switches between signed in and signed out, not on every token
     * change.
     */
    fun isSignedIn(): Flow<Boolean> = sessionStore.token.map { it != null }.distinctUntilChanged()

    suspend fun signOut() = sessionStore.clear()

    /**
     * pendingEmail is set only after the request succeeds, so a failed request keeps the previous
     * address.
     */
    suspend fun requestCode(email: String): Result<Unit> = runCatching {
        val address = email.trim()
        api.requestCode(CodeRequestBody(address))
        pendingEmail = address
    }

    suspend fun verifyCode(code: String): Result<Unit> = runCatching {
        val email = pendingEmail ?: error("Saisissez d'abord votre adresse e-mail.")
        val token = api.verify(VerifyCodeBody(email, code.trim())).token
            ?.takeIf { it.isNotBlank() } ?: error("Connexion impossible. Réessayez.")
        sessionStore.saveSession(token)
    }
}
