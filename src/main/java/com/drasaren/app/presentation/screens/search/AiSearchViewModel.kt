package com.drasaren.app.presentation.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.remote.drasaren.AiSearchBody
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.domain.model.MediaItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class AiSearchUiState(
    val loading: Boolean = false,
    val results: List<MediaItem>? = null,
    val message: String? = null,
    val error: String? = null,
)

@HiltViewModel
class AiSearchViewModel @Inject constructor(
    private val api: DrasarenApi,
    private val catalogRepository: CatalogRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(AiSearchUiState())
    val state: StateFlow<AiSearchUiState> = _state.asStateFlow()

    /** Envoie la demande ; une demande vide n'est pas envoyée. */
    fun ask(query: String) {
        val q = query.trim()
        if (q.isEmpty() || _state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            _state.value = runCatching { api.aiSearch(AiSearchBody(q)) }.fold(
                onSuccess = { dto ->
                    AiSearchUiState(results = dto.results.orEmpty().map(catalogRepository::toMediaItem), message = dto.message)
                },
                onFailure = { AiSearchUiState(error = it.userMessage("Recherche impossible pour le moment.")) },
            )
        }
    }
}
