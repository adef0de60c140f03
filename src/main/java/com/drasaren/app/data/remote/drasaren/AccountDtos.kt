/*
 * Holds the Gson shapes for the account backend: the api/me reply and its parts; the bodies for
 * creating and updating profiles and for PIN checks; app version and review exchanges; and
 * partnership requests. Response types keep every field nullable because Gson bypasses Kotlin null
 * checks. Request bodies declare non-null fields wherever the client must always send a value.
 */
package com.drasaren.app.data.remote.drasaren

import com.google.gson.annotations.SerializedName

/** Réponse de `api/me`. Gson leaves absent keys null, so every field is nullable. */
data class MeDto(
    @SerializedName("user") val user: UserDto?,
    @SerializedName("subscription") val subscription: SubscriptionStatusDto?,
    @SerializedName("affiliate") val affiliate: AffiliateDto?,
)

data class UserDto(
    @SerializedName("email") val email: String?,
    @SerializedName("firstName") val firstName: String?,
    @SerializedName("lastName") val lastName: String?,
    @SerializedName("imageUrl") val imageUrl: String?,
    @SerializedName("role") val role: String?,
)

data class SubscriptionDto(
    @SerializedName("plan") val plan: String?,
    @SerializedName("expiresAt") val expiresAt: String?,
)

data class AffiliateDto(
    @SerializedName("code") val code: String?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("commission") val commission: Int?,
    @SerializedName("usageCount") val usageCount: Int?,
    @SerializedName("totalEarned") val totalEarned: Long?,
    @SerializedName("availableBalance") val availableBalance: Long?,
    @SerializedName("isActive") val isActive: Boolean?,
)

data class SubtitleDto(
    @SerializedName("lang") val lang: String?,
    @SerializedName("label") val label: String?,
    @SerializedName("url") val url: String?,
)

/**
 * Carries only whether a PIN exists; the PIN itself has no field here, so checks go through
 * PinBody and PinResultDto.
 */
data class ProfileDto(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("hasPin") val hasPin: Boolean?,
    @SerializedName("avatar") val avatar: String?,
)

/** [pin] null = profil sans PIN. */
data class CreateProfileBody(
    @SerializedName("name") val name: String,
    @SerializedName("avatar") val avatar: String?,
    @SerializedName("pin") val pin: String?,
)

data class PinBody(@SerializedName("pin") val pin: String)

/**
 * An absent valid key reads as null, which is distinct from false.
 */
data class PinResultDto(@SerializedName("valid") val valid: Boolean?)

/**
 * Unlike CreateProfileBody, it has no pin field, so this body cannot change a profile's PIN.
 */
data class UpdateProfileBody(
    @SerializedName("name") val name: String,
    @SerializedName("avatar") val avatar: String?,
)

data class AppVersionDto(
    @SerializedName("version") val version: String?,
    @SerializedName("url") val url: String?,
)

data class AppReviewStatusDto(
    @SerializedName("hasReviewed") val hasReviewed: Boolean?,
    @SerializedName("rating") val rating: Int?,
    @SerializedName("comment") val comment: String?,
)

/**
 * Sent by AppReviewRepository.submit, which turns a blank comment into null.
 */
data class AppReviewBody(
    @SerializedName("rating") val rating: Int,
    @SerializedName("comment") val comment: String?,
)

data class PartnershipResponseDto(@SerializedName("request") val request: PartnershipRequestDto?)

/** [status] : PENDING, APPROVED ou REJECTED. */
data class PartnershipRequestDto(
    @SerializedName("fullName") val fullName: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("audience") val audience: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("status") val status: String?,
)

/**
 * Every field is required here, while the reply's PartnershipRequestDto has them all nullable.
 */
data class PartnershipBody(
    @SerializedName("fullName") val fullName: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("country") val country: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("audience") val audience: String,
    @SerializedName("message") val message: String,
)
