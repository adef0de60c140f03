/*
 * Poster card for a MediaItem: a 2:3 poster with a favourite toggle in the corner and a one-line
 * title beneath. Favourite state comes in as isFavorite, and changes go out through
 * onToggleFavorite. MediaRowItemContentGroup only invokes its content and adds no layout.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.presentation.theme.DrasarenColors

/** Affiche d'un titre avec son nom et le bouton favori. */
@Composable
fun MoviePosterCard(
    item: MediaItem,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clickable covers the poster and the title together.
    Column(modifier.clickable(onClick = onClick)) {
        // Height follows width at 2:3, so a card 120 dp wide is 180 dp tall. The surface colour
        // shows when the poster is missing or not yet loaded.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))
                .background(DrasarenColors.surface),
        ) {
            // Crop fills the frame and trims any poster whose ratio differs from 2:3.
            AsyncImage(
                model = item.posterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The IconButton consumes its own tap, so toggling the favourite does not also fire
            // the card's onClick.
            IconButton(onClick = onToggleFavorite, modifier = Modifier.align(Alignment.TopEnd)) {
                MovieCardContents.favoriteIcon(isFavorite)
            }
        }
        // Long titles are cut to one line and end with an ellipsis.
        Text(
            item.title,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Regroupe le contenu d'un élément de rangée. */
@Composable
fun MediaRowItemContentGroup(content: @Composable () -> Unit) {
    content()
}
