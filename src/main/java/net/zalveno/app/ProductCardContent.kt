/*
 * Draws one product card: a header row with Brand and a favourite toggle, then the name, a stock
 * line, the price row and a full-width buy button. All state comes in as parameters. Clicks go
 * back to the caller through onFavorite and onBuy, so the caller owns the favourite flag and any
 * purchase. The two private helpers choose the icon and the button label from the same favorite
 * flag and stock count the card uses.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProductCardContent(product: Product, enabled: Boolean, onBuy: () -> Unit, onFavorite: () -> Unit, favorite: Boolean) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Brand(product.id)
            // The weighted spacer takes the leftover width, which pushes the favourite button to
            // the row's right edge.
            Spacer(Modifier.weight(1f))
            // favorite is only read here and never changed by the card, so the icon changes only
            // once the caller passes a new value after onFavorite.
            IconButton(onClick = onFavorite, modifier = Modifier.size(38.dp)) {
                ProductCardFavoriteIcon(favorite, product)
            }
        }
        // The min height of 42dp equals two 21sp lines at default font scale, so one-line names
        // keep the stock line, price and button aligned across cards.
        Text(
            ServiceName(product.name), fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 21.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 14.dp).heightIn(min = 42.dp)
        )
        // A positive count takes the first string with the count as its {0} argument; zero or
        // negative takes the second.
        Text(if (product.available > 0) L("有货 · {0}", product.available) else L("暂时无货"), color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 7.dp))
        Row(modifier = Modifier.padding(top = 16.dp, bottom = 12.dp), verticalAlignment = Alignment.Bottom) {
            Text(usd(product.price), fontSize = 24.sp, fontFamily = DisplayFont, fontWeight = FontWeight.Medium, letterSpacing = (-0.8).sp)
            Text(L(" / 号码"), fontSize = 10.sp, color = Muted, modifier = Modifier.padding(bottom = 3.dp))
        }
        // Buying needs stock and the enabled flag
        val canBuy = product.available > 0 && enabled
        // With available 0 and enabled true, canBuy is false, so the button is disabled and onBuy
        // cannot fire.
        Button(
            onClick = onBuy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = canBuy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEDF3FF), contentColor = Ink),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 9.dp)
        ) {
            ProductCardBuyLabel(product)
        }
    }
}

@Composable
private fun ProductCardFavoriteIcon(favorite: Boolean, product: Product) {
    // One favorite flag drives the icon, its name-bearing content description and the tint, so all
    // three switch together.
    Icon(
        if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        if (favorite) L("取消收藏 {0}", ServiceName(product.name)) else L("收藏 {0}", ServiceName(product.name)),
        tint = if (favorite) Danger else Color.Black.copy(.75f),
        modifier = Modifier.size(14.dp)
    )
}

@Composable
private fun ProductCardBuyLabel(product: Product) {
    Text(
        text = if (product.available <= 0) {
            L("售罄")
        } else {
            L("购买")
        },
        fontSize = 12.sp,
        color = Ink,
        fontWeight = FontWeight.SemiBold
    )
}
