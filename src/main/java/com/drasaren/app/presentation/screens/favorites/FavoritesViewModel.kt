package com.drasaren.app.presentation.screens.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.LibraryRepository
import com.drasaren.app.domain.model.MediaItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

data class FavoritesUiState(
    val loading: Boolean = true,
    val items: List<MediaItem> = emptyList(),
    val error: String? = null,
)

@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val libraryRepository: LibraryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FavoritesUiState())
    val state: StateFlow<FavoritesUiState> = _state.asStateFlow()

    init {
        // favoriteKeys follows the active profile and every toggle, so each change reloads the list.
        viewModelScope.launch { libraryRepository.favoriteKeys.collectLatest { load() } }
    }

    private suspend fun load() {
        _state.value = runCatching { libraryRepository.favorites() }.fold(
            onSuccess = { FavoritesUiState(loading = false, items = it) },
            onFailure = { _state.value.copy(loading = false, error = it.userMessage("Impossible de charger vos favoris.")) },
        )
    }

    fun retry() {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch { load() }
    }

    /** Retire le titre de la liste tout de suite, puis des favoris du profil. */
    fun remove(item: MediaItem) {
        _state.value = _state.value.copy(items = _state.value.items - item)
        viewModelScope.launch {
            libraryRepository.toggleFavorite(item)
            load()
        }
    }
}
