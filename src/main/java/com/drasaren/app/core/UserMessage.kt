package com.drasaren.app.core

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

private const val NETWORK_MESSAGE = "Connexion impossible. Vérifiez votre connexion Internet puis réessayez."

/**
 * Message à montrer à l'utilisateur : le champ "error" d'une réponse HTTP, le message réseau,
 * ou le message d'une erreur métier (error()/require()) ; sinon [fallback].
 */
fun Throwable.userMessage(fallback: String): String = when (this) {
    is HttpException -> errorField() ?: fallback
    is IOException -> NETWORK_MESSAGE
    // CancellationException is an IllegalStateException whose message is not for users.
    is CancellationException -> fallback
    is IllegalStateException, is IllegalArgumentException -> message?.takeIf { it.isNotBlank() } ?: fallback
    else -> fallback
}

/** Peeks the buffered error body, so a second call still reads it. */
private fun HttpException.errorField(): String? = runCatching {
    val body = response()?.errorBody()?.source()?.peek()?.readUtf8() ?: return null
    JsonParser.parseString(body).asJsonObject.get("error")?.takeIf { it.isJsonPrimitive }?.asString
}.getOrNull()?.takeIf { it.isNotBlank() }
