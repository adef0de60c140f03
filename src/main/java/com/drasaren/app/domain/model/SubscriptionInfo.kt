/*
 * Subscription state; plan and expiresAt are nullable, and accessState defaults to NONE.
 */
package com.drasaren.app.domain.model

data class SubscriptionInfo(
    val active: Boolean,
    val plan: String?,
    val expiresAt: String?,
    val accessState: AccessState = AccessState.NONE
)
