/*
 * Callable object that sets the shared retrying-offline flag back to false.
 */
package com.drasaren.app

import androidx.compose.runtime.MutableState

internal class ClearRetryingOffline(
    private val retryingOfflineState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        retryingOfflineState.value = false
    }
}
