/*
 * Finishes a seek by jumping to the dragged position, or to the slider value if none was recorded,
 * then clearing the drag and signalling the end.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.runtime.MutableState

internal class SeekCommitAction(
    private val sliderValue: Float,
    private val onSeekTo: (Long) -> Unit,
    private val onSeekEnd: () -> Unit,
    private val dragValue: MutableState<Float?>
) : () -> Unit {
    override fun invoke() {
        val target = dragValue.value ?: sliderValue
        dragValue.value = null
        // The conversion truncates, so 1234.9 becomes 1234.
        onSeekTo(target.toLong())
        onSeekEnd()
    }
}
