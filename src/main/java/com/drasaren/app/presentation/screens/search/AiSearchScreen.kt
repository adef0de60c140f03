package com.drasaren.app.presentation.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.screens.results.BackTitleBar
import com.drasaren.app.presentation.screens.results.CenteredMessage
import com.drasaren.app.presentation.screens.results.PosterGrid
import com.drasaren.app.presentation.theme.DrasarenColors

/** Recherche en texte libre par l'IA du backend. */
@Composable
fun AiSearchScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    favoriteKeys: Set<String>,
    onToggleFavorite: (MediaItem) -> Unit,
    viewModel: AiSearchViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var request by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(DrasarenColors.background)) {
        BackTitleBar("Recherche par IA", onBack)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = request,
                onValueChange = { request = it },
                label = { Text("Décrivez ce que vous voulez regarder") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { viewModel.ask(request) },
                enabled = request.isNotBlank() && !state.loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Demander à l'IA") }
        }
        val results = state.results
        when {
            state.loading -> FullScreenLoader()
            state.error != null -> CenteredMessage(state.error.orEmpty())
            results != null -> {
                state.message?.let { CenteredMessage(it) }
                if (results.isEmpty() && state.message == null) CenteredMessage("Aucun titre ne correspond à votre demande.")
                PosterGrid(results, favoriteKeys, { onNavigate("detail/${it.mediaType.value}/${it.id}") }, onToggleFavorite)
            }
        }
    }
}
