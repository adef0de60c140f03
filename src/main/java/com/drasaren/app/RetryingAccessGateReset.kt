/*
 * Callable that writes false into a shared state; repeated calls leave it false.
 */
package com.drasaren.app

import androidx.compose.runtime.MutableState

/** Resets the retrying-access-gate flag. */
internal class RetryingAccessGateReset(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = false
    }
}
