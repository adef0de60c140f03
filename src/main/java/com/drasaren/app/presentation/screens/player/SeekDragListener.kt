/*
 * Records each drag position and calls onSeekStart only for the first one after SeekCommitAction
 * has cleared the pending value.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.runtime.MutableState

internal class SeekDragListener(
    private val onSeekStart: () -> Unit,
    private val dragValue: MutableState<Float?>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        if (dragValue.value == null) onSeekStart()
        dragValue.value = value
    }
}
