package com.drasaren.app.presentation.components

import com.drasaren.app.domain.model.MediaItem

// mediaType + id : évite qu'un film et une série portant le même id se confondent.
internal val MediaRowItemKey: (MediaItem) -> String = { "${it.mediaType.value}-${it.id}" }
