package com.drasaren.app.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.drasaren.app.core.ConnectivityMonitor
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.data.repository.AccountRepository
import com.drasaren.app.data.repository.AppReviewRepository
import com.drasaren.app.data.repository.AppUpdateRepository
import com.drasaren.app.data.repository.AuthRepository
import com.drasaren.app.data.repository.LatestAppVersion
import com.drasaren.app.data.repository.LibraryRepository
import com.drasaren.app.domain.model.AccessState
import com.drasaren.app.domain.model.MediaItem

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * État global de l'application : session, compte, favoris, notation et mise à jour.
 *
 * Sert notamment à décider la destination de départ de la navigation.
 */
@HiltViewModel
class AppShellViewModel @Inject constructor(
    private val sessionStore: SessionStore,
    private val accountRepository: AccountRepository,
    private val authRepository: AuthRepository,
    private val libraryRepository: LibraryRepository,
    private val appReviewRepository: AppReviewRepository,
    private val appUpdateRepository: AppUpdateRepository,
    connectivityMonitor: ConnectivityMonitor,
) : ViewModel() {

    /**
     * Eager sharing keeps the profile current from creation; it is null until the store emits.
     */
    val activeProfile = sessionStore.activeProfile.stateIn(
        viewModelScope, SharingStarted.Eagerly, null,
    )

    /**
     * Null means the session is not yet known. The start destination is set only after this
     * becomes non-null.
     */
    private val _signedIn = MutableStateFlow<Boolean?>(null)
    val signedIn = _signedIn.asStateFlow()

    /** Destination de départ : résolue depuis la vraie session. */
    private val _startDestination = MutableStateFlow<String?>(null)
    val startDestination = _startDestination.asStateFlow()

    /** Vrai pour un administrateur. */
    private val _isAdmin = MutableStateFlow(false)
    val isAdmin = _isAdmin.asStateFlow()

    /** État d'accès de l'utilisateur à l'offre. */
    private val _accessState = MutableStateFlow(AccessState.ACTIVE)
    val accessState = _accessState.asStateFlow()

    /** Échéance de l'offre. */
    private val _expiresAt = MutableStateFlow<String?>(null)
    val expiresAt = _expiresAt.asStateFlow()

    /** Prénom pour personnaliser l'accueil. Null si inconnu. */
    private val _firstName = MutableStateFlow<String?>(null)
    val firstName = _firstName.asStateFlow()

    /** Sollicitation de notation ; elle ne s'affiche qu'après évaluation (ci-dessous). */
    private val _ratePrompt = MutableStateFlow(RatePromptState())
    val ratePrompt = _ratePrompt.asStateFlow()

    /** Mise à jour proposée ; non null = pop-up de mise à jour affiché. */
    private val _updatePrompt = MutableStateFlow<LatestAppVersion?>(null)
    val updatePrompt = _updatePrompt.asStateFlow()

    /** Vrai si le réseau est joignable. */
    val isOnline = connectivityMonitor.isOnline().stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = true,
    )

    /** Clés des favoris — pour cocher l'état sur les cartes. */
    val favoriteKeys = libraryRepository.favoriteKeys

    /** Empêche de réévaluer la sollicitation plus d'une fois par instance. */
    private var ratePromptEvaluated = false

    /** Contrôle la vérification de mise à jour (une par session). */
    private var updateChecked = false

    init {
        viewModelScope.launch {
            val loggedIn = authRepository.isSignedIn().first()
            _signedIn.value = loggedIn
            val hasProfile = sessionStore.currentProfile() != null
            // Reads the monitor directly because isOnline.value is still its initial true until
            // the first emission.
            val network = connectivityMonitor.isOnline().first()
            _startDestination.value = when {
                !loggedIn -> "login"
                !hasProfile -> "profiles"
                !network -> "downloads"
                else -> "home"
            }
            // Suit ensuite les changements de session (ex. déconnexion).
            authRepository.isSignedIn().collect { signedIn -> _signedIn.value = signedIn }
        }
        // Réagit aux passages en ligne / hors-ligne en mémorisant l'état précédent :
        // à la perte du réseau d'un utilisateur connecté, on bascule vers les téléchargements.
        viewModelScope.launch {
            // Starts from the current value, so only a real online → offline transition counts.
            // While _signedIn is still null, nothing is redirected.
            var wasOnline = isOnline.value
            isOnline.collect { online ->
                if (wasOnline && !online && _signedIn.value == true) _startDestination.value = "downloads"
                wasOnline = online
            }
        }
    }

    // ─── Sollicitation de notation ─────────────────────────
    /**
     * Évalue si la sollicitation est due. Idempotent par instance : à appeler à chaque accueil,
     * ne lit le dernier lancement qu'une fois.
     *  • Premier lancement : on amorce la date pour que la sollicitation soit due 2 heures
     *    plus tard, sans l'afficher maintenant.
     *  • Lancements suivants : si ≥4 j depuis la dernière proposition et que l'utilisateur n'a
     *    pas déjà laissé d'avis, on affiche la fenêtre après un délai de 30 s.
     */
    fun evaluateRatePrompt() {
        // The flag is set before launching, so repeated calls never start a second evaluation.
        if (ratePromptEvaluated) return
        ratePromptEvaluated = true
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val lastPromptAt = sessionStore.ratePromptAt()
            if (lastPromptAt == null) {
                // Premier lancement : prochaine due dans 2 heures, sans afficher maintenant.
                sessionStore.markRatePrompted(now - (RATE_PROMPT_INTERVAL_MS - RATE_PROMPT_FIRST_DUE_MS))
                return@launch
            }
            if (now - lastPromptAt < RATE_PROMPT_INTERVAL_MS) return@launch

            // Échéance atteinte : on ne réinterroge jamais un utilisateur qui a déjà noté.
            val reviewed = appReviewRepository.hasReviewed().getOrNull() ?: return@launch
            if (reviewed) {
                sessionStore.markRatePrompted(now)
                return@launch
            }
            // The date is not recorded when the prompt is shown. Only dismissing or a successful
            // submit records it.
            delay(RATE_PROMPT_DELAY_MS)
            _ratePrompt.value = RatePromptState(visible = true)
        }
    }

    /** Ferme la sollicitation sans noter ; elle reparaîtra dans 4 jours. */
    fun dismissRatePrompt() {
        _ratePrompt.value = RatePromptState()
        viewModelScope.launch { sessionStore.markRatePrompted(System.currentTimeMillis()) }
    }

    /** Envoie la note (1–5) et le commentaire optionnel, puis affiche la confirmation. */
    fun submitRating(rating: Int, comment: String) {
        // Blocks a second send while one is in flight and ignores ratings outside 1–5.
        if (_ratePrompt.value.submitting || rating !in 1..5) return
        _ratePrompt.value = _ratePrompt.value.copy(submitting = true, error = null)
        viewModelScope.launch {
            appReviewRepository.submit(rating, comment)
                .onSuccess {
                    sessionStore.markRatePrompted(System.currentTimeMillis())
                    // Stays visible with success set so the confirmation replaces the form.
                    _ratePrompt.value = RatePromptState(visible = true, success = true)
                }
                .onFailure { error ->
                    _ratePrompt.value = _ratePrompt.value.copy(
                        submitting = false,
                        error = error.userMessage("Envoi impossible. Réessayez."),
                    )
                }
        }
    }

    // ─── Mise à jour proposée ─
    /**
     * Vérifie la dernière version une fois par session ; affiche le pop-up si une version plus
     * récente existe et que cette version n'a pas déjà été ignorée. Idempotent.
     */
    fun checkForUpdate() {
        if (updateChecked) return
        updateChecked = true
        viewModelScope.launch {
            val latest = appUpdateRepository.latest() ?: return@launch
            // The installed version is passed as a literal; the prompt appears only when the
            // reported version is newer.
            if (!isNewerVersion(latest.version, "1.1")) return@launch
            val dismissed = sessionStore.dismissedUpdateVersion()
            // Only the exact ignored version is suppressed. A later release has a different string
            // and prompts again.
            if (dismissed == latest.version) return@launch
            _updatePrompt.value = latest
        }
    }

    /** « Plus tard » : mémorise la version ignorée et ferme le pop-up. */
    fun dismissUpdatePrompt() {
        // The version is read before the prompt is cleared, because it is the only place it is
        // kept.
        val version = _updatePrompt.value?.version
        _updatePrompt.value = null
        if (version != null) {
            viewModelScope.launch { sessionStore.markUpdateDismissed(version) }
        }
    }

    /** Recharge l'admin + l'offre + le prénom depuis le compte, puis appelle [onComplete]. */
    fun refreshAccount(onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            accountRepository.load().onSuccess { me ->
                _isAdmin.value = me.isAdmin
                _expiresAt.value = me.subscription?.expiresAt
                // Le prénom alimente le message d'accueil ; absent → on garde un accueil neutre.
                _firstName.value = me.firstName?.trim()?.takeIf { it.isNotEmpty() }
                // L'admin a un accès illimité ; sinon on suit l'offre renvoyée par l'API.
                _accessState.value =
                    if (me.isAdmin) AccessState.ACTIVE else me.subscription?.accessState ?: AccessState.NONE
            }
            // Runs on failure too; the previous admin, offer and first-name values then stay
            // unchanged.
            onComplete()
        }
    }

    fun toggleFavorite(item: MediaItem) {
        viewModelScope.launch { libraryRepository.toggleFavorite(item) }
    }

    fun signOut(onComplete: () -> Unit) {
        viewModelScope.launch {
            authRepository.signOut()
            // Runs only after signOut finishes, so the next screen sees the session already
            // closed.
            onComplete()
        }
    }

    companion object {
        /**
         * 4 days = 345,600,000 ms. A prompt is due once this much time has passed since the last
         * recorded date.
         */
        private const val RATE_PROMPT_INTERVAL_MS = 4L * 24 * 60 * 60 * 1000
        private const val RATE_PROMPT_FIRST_DUE_MS = 2L * 60 * 60 * 1000
        private const val RATE_PROMPT_DELAY_MS = 30_000L
    }
}

/** Sollicitation de notation : visibilité, envoi en cours, succès, erreur. */
data class RatePromptState(
    val visible: Boolean = false,
    val submitting: Boolean = false,
    val success: Boolean = false,
    val error: String? = null,
)

// Compare deux versions "x.y.z" numériquement (évite que "0.10" < "0.9").
private fun isNewerVersion(candidate: String, installed: String): Boolean {
    // Non-digits are dropped from each part, and a part with no digits counts as 0, e.g. "1.2-rc"
    // gives [1, 2].
    fun parts(v: String) = v.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
    val a = parts(candidate); val b = parts(installed)
    // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    // Equal versions are not newer.
    return false
}
