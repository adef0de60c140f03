package com.drasaren.app.presentation.screens.partners

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.data.remote.drasaren.PartnershipBody
import com.drasaren.app.data.remote.drasaren.PartnershipResponseDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class PartnerForm(
    val fullName: String = "",
    val phone: String = "",
    val country: String = "",
    val platform: String = "",
    val audience: String = "",
    val message: String = "",
)

data class PartnersUiState(
    val loading: Boolean = true,
    /** PENDING, APPROVED or REJECTED; null when no request was sent yet. */
    val status: String? = null,
    val form: PartnerForm = PartnerForm(),
    val submitting: Boolean = false,
    val error: String? = null,
)

@HiltViewModel
class PartnersViewModel @Inject constructor(
    private val api: DrasarenApi,
) : ViewModel() {

    private val _state = MutableStateFlow(PartnersUiState())
    val state: StateFlow<PartnersUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            runCatching { api.partnershipRequest() }
                .onSuccess { apply(it) }
                .onFailure {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = it.userMessage("Impossible de charger votre demande."),
                    )
                }
        }
    }

    fun onFormChange(form: PartnerForm) {
        _state.value = _state.value.copy(form = form, error = null)
    }

    /** Envoie ou met à jour la demande ; les champs obligatoires vides sont refusés ici. */
    fun submit() {
        val f = _state.value.form
        if (_state.value.submitting) return
        if (f.fullName.isBlank() || f.phone.isBlank() || f.platform.isBlank()) {
            _state.value = _state.value.copy(error = "Veuillez remplir les champs obligatoires.")
            return
        }
        _state.value = _state.value.copy(submitting = true, error = null)
        viewModelScope.launch {
            runCatching {
                api.submitPartnership(
                    PartnershipBody(
                        fullName = f.fullName.trim(),
                        phone = f.phone.trim(),
                        country = f.country.trim(),
                        platform = f.platform.trim(),
                        audience = f.audience.trim(),
                        message = f.message.trim(),
                    ),
                )
            }
                .onSuccess { apply(it) }
                .onFailure {
                    _state.value = _state.value.copy(
                        submitting = false,
                        error = it.userMessage("Impossible d'envoyer votre demande."),
                    )
                }
        }
    }

    /** Shows the backend's request: its status and its fields in the form. */
    private fun apply(response: PartnershipResponseDto) {
        val r = response.request
        _state.value = _state.value.copy(
            loading = false,
            submitting = false,
            status = r?.status,
            form = if (r == null) _state.value.form else PartnerForm(
                fullName = r.fullName.orEmpty(),
                phone = r.phone.orEmpty(),
                country = r.country.orEmpty(),
                platform = r.platform.orEmpty(),
                audience = r.audience.orEmpty(),
                message = r.message.orEmpty(),
            ),
        )
    }
}
