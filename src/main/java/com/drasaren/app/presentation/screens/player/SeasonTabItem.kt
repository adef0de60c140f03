/*
 * Draws one season tab in a lazy list: the season's label above a thin underline, both styled by
 * whether that season is the one selected in the UI state. Tapping the tab only reports the season
 * number through the callback. Because the state is fixed at construction, the highlight changes
 * only when the caller builds the item with updated state.
 */
package com.drasaren.app.presentation.screens.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasaren.app.domain.model.SeasonSummary
import com.drasaren.app.presentation.theme.DrasarenColors

class SeasonTabItem(
    private val items: List<SeasonSummary>,
    private val state: PlayerUiState,
    private val onSelectSeason: (Int) -> Unit
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Selection compares season numbers, so two entries sharing a number would both show as
        // selected.
        val selected = season.seasonNumber == state.selectedSeason
        // Keyed on the callback and the season, so the click lambda is reused across
        // recompositions until either changes.
        val onClick = remember(onSelectSeason, season) { { onSelectSeason(season.seasonNumber) } }
        Column(
            modifier = Modifier.clickable(onClick = onClick).padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = season.name.ifBlank { "Saison ${season.seasonNumber}" },
                color = if (selected) Color.White else DrasarenColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(8.dp))
            // The underline is always laid out and only recoloured, so selecting a tab does not
            // change its height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) DrasarenColors.brandRed else Color.Transparent)
            )
        }
    }
}
