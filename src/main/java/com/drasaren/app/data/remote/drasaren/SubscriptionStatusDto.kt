/*
 * Subscription status as Gson reads it; every field is nullable, so an absent JSON key arrives as
 * null.
 */
package com.drasaren.app.data.remote.drasaren

import com.google.gson.annotations.SerializedName

data class SubscriptionStatusDto(
    @SerializedName("hasActiveSubscription") val hasActiveSubscription: Boolean?,
    @SerializedName("accessState") val accessState: String?,
    @SerializedName("subscription") val subscription: SubscriptionDto?,
)
