/*
 * Holds the code form and checks the code. onCodeChange sanitises input. verify calls
 * AuthRepository.verifyCode and sets verified on success, which OtpScreen consumes through
 * onNavigated. A failure clears the typed code and shows the exception's user message or a
 * fallback.
 */
package com.drasaren.app.presentation.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class OtpUiState(
    val email: String = "",
    val code: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    /** True once the code is accepted; consumed by onNavigated. */
    val verified: Boolean = false,
)

@HiltViewModel
class OtpViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * The email is copied once at construction for the subtitle; a later change to pendingEmail
     * does not reach this state.
     */
    private val _state = MutableStateFlow(OtpUiState(email = authRepository.pendingEmail.orEmpty()))
    val state: StateFlow<OtpUiState> = _state.asStateFlow()

    fun onCodeChange(value: String) {
        // Keeps only digits, at most the first six, so "12 34-567" becomes "123456"; any edit also
        // clears the error.
        _state.value = _state.value.copy(code = value.filter { it.isDigit() }.take(6), error = null)
    }

    /** Vérifie le code pour pendingEmail ; un échec garde l'écran pour réessayer. */
    fun verify() {
        val code = _state.value.code
        if (_state.value.loading) return
        // Because the input holds only digits, this check catches an empty field; a code shorter
        // than six digits is still sent.
        if (code.isBlank()) {
            _state.value = _state.value.copy(error = "Veuillez saisir le code reçu par e-mail.")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            authRepository.verifyCode(code)
                .onSuccess { _state.value = _state.value.copy(loading = false, verified = true) }
                .onFailure {
                    _state.value = _state.value.copy(
                        loading = false,
                        code = "",
                        error = it.userMessage("Code invalide ou expiré."),
                    )
                }
        }
    }

    fun onNavigated() {
        _state.value = _state.value.copy(verified = false)
    }
}
