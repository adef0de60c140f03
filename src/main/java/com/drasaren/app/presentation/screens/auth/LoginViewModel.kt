/*
 * Holds the email form state and sends the code request. Typing updates the email and clears any
 * error. requestCode validates the address, sets loading and calls AuthRepository.requestCode; on
 * success it sets codeSent, which the screen consumes with onNavigated.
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

data class LoginUiState(
    val email: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    /** True once a code is sent; consumed by onNavigated. */
    val codeSent: Boolean = false,
)

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * The field starts filled with authRepository.pendingEmail, or empty when that is null.
     */
    private val _state = MutableStateFlow(LoginUiState(email = authRepository.pendingEmail.orEmpty()))
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun onEmailChange(value: String) {
        _state.value = _state.value.copy(email = value, error = null)
    }

    /** Refuse une adresse vide ou mal formée, sinon demande un code. */
    fun requestCode() {
        // Only the trimmed text is checked and sent; the field itself keeps exactly what the user
        // typed.
        val email = _state.value.email.trim()
        // A request that is already running makes further calls return at once, so repeated taps
        // start only one call.
        if (_state.value.loading) return
        if (!EMAIL.matches(email)) {
            _state.value = _state.value.copy(error = "Veuillez saisir une adresse e-mail valide.")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            authRepository.requestCode(email)
                .onSuccess { _state.value = _state.value.copy(loading = false, codeSent = true) }
                .onFailure {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = it.userMessage("Impossible d'envoyer le code. Réessayez."),
                    )
                }
        }
    }

    fun onNavigated() {
        _state.value = _state.value.copy(codeSent = false)
    }

    private companion object {
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
