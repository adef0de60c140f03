/*
 * Turns the backend's api/me response into a domain Account and fills defaults for missing fields.
 * The call and the mapping both run inside runCatching, so a network error or a missing user comes
 * back as Result.failure rather than thrown. The access state is parsed from the subscription
 * payload, and an active subscription overrides it.
 */
package com.drasaren.app.data.repository

import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.domain.model.AccessState
import com.drasaren.app.domain.model.Account
import com.drasaren.app.domain.model.AffiliateInfo
import com.drasaren.app.domain.model.SubscriptionInfo

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AccountRepository @Inject constructor(
    private val api: DrasarenApi,
) {
    suspend fun load(): Result<Account> = runCatching {
        val me = api.me()
        // error throws IllegalStateException, which runCatching turns into a failed Result
        // carrying this message.
        val user = me.user ?: error("Compte introuvable.")
        // For example, if hasActiveSubscription is true, the result is ACTIVE whatever accessState
        // says; if the flag is false or null, the parsed state is kept.
        val access = AccessState.from(me.subscription?.accessState).let {
            // Un abonnement actif prime sur l'état d'accès renvoyé.
            if (me.subscription?.hasActiveSubscription == true) AccessState.ACTIVE else it
        }
        Account(
            email = user.email.orEmpty(),
            firstName = user.firstName,
            lastName = user.lastName,
            imageUrl = user.imageUrl,
            role = user.role ?: "user",
            subscription = SubscriptionInfo(
                active = me.subscription?.hasActiveSubscription == true,
                plan = me.subscription?.subscription?.plan,
                expiresAt = me.subscription?.subscription?.expiresAt,
                accessState = access,
            ),
            affiliate = me.affiliate?.let {
                // A null code returns null from let, so the whole affiliate is dropped; any other
                // missing number becomes 0.
                AffiliateInfo(
                    code = it.code ?: return@let null,
                    discount = it.discount ?: 0,
                    commission = it.commission ?: 0,
                    usageCount = it.usageCount ?: 0,
                    totalEarned = it.totalEarned ?: 0,
                    availableBalance = it.availableBalance ?: 0,
                    isActive = it.isActive == true,
                )
            },
        )
    }
}
