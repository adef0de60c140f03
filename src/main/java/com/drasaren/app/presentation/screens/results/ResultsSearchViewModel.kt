package com.drasaren.app.presentation.screens.results

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.data.repository.LibraryRepository
import com.drasaren.app.domain.model.MediaItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class ResultsUiState(
    val loading: Boolean = true,
    val results: List<MediaItem> = emptyList(),
    val error: String? = null,
)

@HiltViewModel
class ResultsSearchViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val catalogRepository: CatalogRepository,
    private val libraryRepository: LibraryRepository,
) : ViewModel() {

    val query: String = savedStateHandle.get<String>("query").orEmpty()
    val favoriteKeys: StateFlow<Set<String>> = libraryRepository.favoriteKeys

    private val _state = MutableStateFlow(ResultsUiState())
    val state: StateFlow<ResultsUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        _state.value = ResultsUiState(loading = true)
        viewModelScope.launch {
            _state.value = catalogRepository.search(query).fold(
                onSuccess = { ResultsUiState(loading = false, results = it) },
                onFailure = { ResultsUiState(loading = false, error = it.userMessage("Recherche impossible pour le moment.")) },
            )
        }
    }

    fun toggleFavorite(item: MediaItem) {
        viewModelScope.launch { libraryRepository.toggleFavorite(item) }
    }
}
