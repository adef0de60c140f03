/*
 * Shows the cast member at the given lazy-list index by handing it to CastCard.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drasaren.app.domain.model.CastMember

class DetailsTabCastItem(private val items: List<CastMember>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws IndexOutOfBoundsException.
        val member = items[index]
        CastCard(member)
    }
}
