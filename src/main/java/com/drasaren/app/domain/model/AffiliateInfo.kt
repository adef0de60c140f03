/*
 * Affiliate code with its discount, commission, usage count, earnings, balance and active flag.
 */
package com.drasaren.app.domain.model

data class AffiliateInfo(
    val code: String,
    val discount: Int,
    val commission: Int,
    val usageCount: Int,
    val totalEarned: Long,
    val availableBalance: Long,
    val isActive: Boolean
)
