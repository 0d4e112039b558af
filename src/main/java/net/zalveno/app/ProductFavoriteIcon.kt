/*
 * Draws an 18dp outlined star; the same icon shows whether or not the product is a favorite.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ProductFavoriteIcon(favorite: Boolean, p: Product) {
    // Only the tint and the content description change with favorite, and the description names
    // the product for both removing and adding.
    Icon(
        Icons.Outlined.Star,
        if (favorite) L("移除常用 {0}", p.name) else L("收藏 {0}", p.name),
        Modifier.size(18.dp),
        tint = if (favorite) Ink else Color(0xFFB5C2D6),
    )
}
