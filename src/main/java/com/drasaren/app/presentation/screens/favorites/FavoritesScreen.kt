package com.drasaren.app.presentation.screens.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.components.AppTopBar
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.components.MediaRowItemKey
import com.drasaren.app.presentation.screens.home.ErrorRetry
import com.drasaren.app.presentation.screens.results.CenteredMessage
import com.drasaren.app.presentation.screens.results.PosterGrid
import com.drasaren.app.presentation.theme.DrasarenColors

/** Favoris du profil actif ; le signet d'une carte la retire. */
@Composable
fun FavoritesScreen(
    profile: Profile?,
    onOpenDrawer: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: FavoritesViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(DrasarenColors.background)) {
        AppTopBar(profile = profile, onProfileClick = onOpenDrawer, title = "Mes favoris")
        when {
            state.loading -> FullScreenLoader()
            state.error != null -> ErrorRetry(state.error.orEmpty(), viewModel::retry)
            state.items.isEmpty() -> CenteredMessage("Aucun favori pour le moment.")
            else -> PosterGrid(
                state.items,
                state.items.map(MediaRowItemKey).toSet(),
                { onNavigate("detail/${it.mediaType.value}/${it.id}") },
                viewModel::remove,
            )
        }
    }
}
