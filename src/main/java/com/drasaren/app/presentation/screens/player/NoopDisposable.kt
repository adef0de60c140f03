/*
 * Supplies a disposal result whose dispose step does nothing, for effects with no cleanup.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
