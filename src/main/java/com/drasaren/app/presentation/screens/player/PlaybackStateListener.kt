/*
 * Mirrors ExoPlayer events into Compose state that the caller owns. Errors become a display
 * message, playback state sets the buffering flag and the duration, and play or pause sets the
 * playing flag. Progress is saved through the callback whenever playing stops, and again when
 * playback ends.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlaybackStateListener(
    private val viewModel: PlayerViewModel,
    private val playbackError: MutableState<String?>,
    private val exoPlayer: ExoPlayer,
    private val saveProgressNow: () -> Unit,
    private val isBuffering: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Connection failures and timeouts get a connectivity message. Any other error code gets
        // the message for the current UI language.
        playbackError.value = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Connexion impossible. Vérifiez votre connexion Internet puis réessayez."
            else -> unavailableMessage(viewModel.state.value.language)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // ExoPlayer reports an unknown duration as a negative constant, so this clamps it to
            // 0.
            duration.longValue = exoPlayer.duration.coerceAtLeast(0L)
        }
        if (playbackState == Player.STATE_ENDED) {
            // Progress is saved before the view model is told that playback ended.
            saveProgressNow()
            viewModel.onPlaybackEnded()
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        if (!playing) saveProgressNow()
    }
}
