package com.drasaren.app.presentation

/** Délai de 30 s avant la demande de notation. */
private const val RATE_PROMPT_DELAY_MS = 30_000L

/** Délai avant la première demande de notation (2 h). */
private const val RATE_PROMPT_FIRST_DELAY_MS = 2 * 60 * 60 * 1000L

/** Intervalle entre les rappels suivants (4 jours). */
private const val RATE_PROMPT_INTERVAL_MS = 4 * 24 * 60 * 60 * 1000L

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
