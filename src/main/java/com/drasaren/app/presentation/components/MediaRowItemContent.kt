package com.drasaren.app.presentation.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drasaren.app.domain.model.MediaItem

// Contenu d'un élément de la rangée : affiche l'élément à l'index donné.
internal fun MediaRowItemContent(
    items: List<MediaItem>,
    favoriteKeys: Set<String>,
    onItemClick: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val key = "${item.mediaType.value}-${item.id}"
    val isFavorite = key in favoriteKeys
    MoviePosterCard(
        item = item,
        isFavorite = isFavorite,
        onClick = remember(onItemClick, item) { { onItemClick(item) } },
        onToggleFavorite = remember(onToggleFavorite, item) { { onToggleFavorite(item) } },
        modifier = Modifier.width(132.dp),
    )
}
