/*
 * Declares the two token-free calls of the e-mail code sign-in: request a code, then verify it to
 * get a token.
 */
package com.drasaren.app.data.remote.auth

import com.google.gson.annotations.SerializedName
import retrofit2.http.Body
import retrofit2.http.POST

/** Service de connexion par code e-mail (sans jeton). */
interface AuthApi {
    @POST("auth/code")
    suspend fun requestCode(@Body body: CodeRequestBody): CodeSentDto

    @POST("auth/verify")
    suspend fun verify(@Body body: VerifyCodeBody): TokenDto
}

data class CodeRequestBody(@SerializedName("email") val email: String)

data class CodeSentDto(@SerializedName("sent") val sent: Boolean?)

data class VerifyCodeBody(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
)

/**
 * The token is nullable because Gson leaves a missing key null, so callers must check it.
 */
data class TokenDto(@SerializedName("token") val token: String?)
