/*
 * Adds the similar-titles tab to a lazy list as fixed-width poster cards, each reporting its own
 * item when tapped.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.presentation.components.MoviePosterCard

// One poster card per similar title; the long-press action does nothing here.
internal fun LazyListScope.similarTabItems(
    items: List<MediaItem>,
    onMediaClick: (MediaItem) -> Unit
) {
    // The remembered click lambda is rebuilt only when the callback or item changes, so each card
    // keeps a stable handler across recompositions.
    items(items) { item ->
        val onClick = remember(onMediaClick, item) { { onMediaClick(item) } }
        MoviePosterCard(item, false, onClick, {}, Modifier.width(128.dp))
    }
}
