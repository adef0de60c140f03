package com.drasaren.app.domain.model

/** Film ou série ; [value] est le code de type des routes et de l'API. */
enum class MediaType(val value: String) {
    MOVIE("movie"),
    TV("tv");

    companion object {
        /** Unknown or missing values are read as a movie. */
        fun from(value: String?): MediaType = entries.firstOrNull { it.value == value } ?: MOVIE
    }
}
