/*
 * Account identity, role, subscription and optional affiliate data, plus a derived display name
 * and admin flag.
 */
package com.drasaren.app.domain.model

data class Account(
    val email: String,
    val firstName: String?,
    val lastName: String?,
    val imageUrl: String?,
    val role: String,
    val subscription: SubscriptionInfo,
    val affiliate: AffiliateInfo?
) {
    /** First and last name when known, else the e-mail. */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").trim().ifEmpty { email }

    /**
     * Exact, case-sensitive match; any other role string reads as false.
     */
    val isAdmin: Boolean
        get() = role == "admin"
}
