package com.drasaren.app.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.AccountRepository
import com.drasaren.app.domain.model.Account
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class SettingsUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val account: Account? = null,
)

/** Charge le compte affiché par SettingsScreen. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val accountRepository: AccountRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            accountRepository.load()
                .onSuccess { _state.value = SettingsUiState(loading = false, account = it) }
                .onFailure {
                    _state.value = SettingsUiState(
                        loading = false,
                        error = it.userMessage("Impossible de charger votre compte."),
                    )
                }
        }
    }
}
