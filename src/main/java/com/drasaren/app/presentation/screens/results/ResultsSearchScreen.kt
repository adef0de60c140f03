package com.drasaren.app.presentation.screens.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.components.MediaRowItemKey
import com.drasaren.app.presentation.components.MoviePosterCard
import com.drasaren.app.presentation.components.floatingBottomBarClearance
import com.drasaren.app.presentation.screens.home.ErrorRetry
import com.drasaren.app.presentation.theme.DrasarenColors

/** Résultats de la recherche par titre. */
@Composable
fun ResultsSearchScreen(
    onBack: () -> Unit,
    onResultSelected: (MediaItem) -> Unit,
    viewModel: ResultsSearchViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val favoriteKeys by viewModel.favoriteKeys.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(DrasarenColors.background)) {
        BackTitleBar(viewModel.query, onBack)
        when {
            state.loading -> FullScreenLoader()
            state.error != null -> ErrorRetry(state.error.orEmpty(), viewModel::load)
            state.results.isEmpty() -> CenteredMessage("Aucun résultat pour « ${viewModel.query} ».")
            else -> PosterGrid(state.results, favoriteKeys, onResultSelected, viewModel::toggleFavorite)
        }
    }
}

/** Barre avec retour (« Retour ») et titre. */
@Composable
internal fun BackTitleBar(title: String, onBack: () -> Unit) {
    Row(Modifier.padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
        }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun CenteredMessage(text: String) {
    Text(text, color = DrasarenColors.textMuted, modifier = Modifier.padding(24.dp))
}

/** Grille de cartes avec leur favori. */
@Composable
internal fun PosterGrid(
    items: List<MediaItem>,
    favoriteKeys: Set<String>,
    onClick: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = floatingBottomBarClearance),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        items(items.size, key = { MediaRowItemKey(items[it]) }) { index ->
            val item = items[index]
            MoviePosterCard(
                item = item,
                isFavorite = MediaRowItemKey(item) in favoriteKeys,
                onClick = { onClick(item) },
                onToggleFavorite = { onToggleFavorite(item) },
            )
        }
    }
}
