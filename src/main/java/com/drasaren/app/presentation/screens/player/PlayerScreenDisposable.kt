/*
 * Tears down the player screen when its effect leaves composition. It detaches the listener, saves
 * progress, releases the player, then restores portrait orientation and shows the system bars
 * again. Removing the listener first keeps it from writing state during release. If the activity
 * is null, only the player cleanup runs.
 */
package com.drasaren.app.presentation.screens.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlaybackStateListener,
    private val saveProgressNow: () -> Unit,
    private val activity: Activity?,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        saveProgressNow()
        exoPlayer.release()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
