/*
 * Keeps two composable lambdas for poster cards: one draws the bookmark icon for a favorite flag,
 * and the other renders MediaRowItemContentGroup with empty content.
 */
package com.drasaren.app.presentation.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.presentation.theme.DrasarenColors

internal object MovieCardContents {
    /**
     * The single flag sets the icon, its spoken description and its tint together. True gives the
     * filled bookmark in accentSoftest, and false gives the outlined bookmark in white.
     */
    @JvmField
    val favoriteIcon: @Composable ((Boolean) -> Unit) =
        @Composable { favorite ->
            Icon(
                imageVector = if (favorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                contentDescription = if (favorite) "Retirer des favoris" else "Ajouter aux favoris",
                tint = if (favorite) DrasarenColors.accentSoftest else Color.White,
            )
        }

    @JvmField
    val emptyRowItem: @Composable ((MediaItem) -> Unit) =
        @Composable { item ->
            MediaRowItemContentGroup(content = {})
        }
}
