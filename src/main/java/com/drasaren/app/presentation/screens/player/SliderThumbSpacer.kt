/*
 * Supplies a slider thumb that draws nothing but still takes up a square of the given size, so the
 * slider leaves room for it.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SliderPositions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class SliderThumbSpacer(private val thumbSize: Dp) {
    @Composable operator fun invoke(positions: SliderPositions) {
        Spacer(Modifier.size(thumbSize))
    }
}
