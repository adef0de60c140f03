/*
 * Acts as a plain callback that sets the shared drawer-open state to true.
 */
package com.drasaren.app

import androidx.compose.runtime.MutableState

internal class OpenDrawerAction(private val drawerOpenState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        drawerOpenState.value = true
    }
}
