package com.drasaren.app.presentation.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.data.repository.HomeRow
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class HomeUiState(
    val loading: Boolean = true,
    val rows: List<HomeRow> = emptyList(),
    val error: String? = null,
)

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val catalogRepository: CatalogRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init { load() }

    /** (Re)charge les rangées du catalogue. */
    fun load() {
        _state.value = HomeUiState(loading = true)
        viewModelScope.launch {
            _state.value = catalogRepository.homeRows().fold(
                onSuccess = { HomeUiState(loading = false, rows = it) },
                onFailure = { HomeUiState(loading = false, error = it.userMessage("Impossible de charger le catalogue.")) },
            )
        }
    }
}
