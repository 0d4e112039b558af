/*
 * Draws a full-width row with two filter chips and a price-sort button, and each one flips a
 * boolean state passed in by the caller. Nothing is filtered or sorted here; the class only writes
 * the flags, and composables that read their values recompose when they change.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FilterChipsItem(
    private val onlyStock: MutableState<Boolean>,
    private val onlyFavorites: MutableState<Boolean>,
    private val priceSort: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.FilterChips() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Selection mirrors the state and each tap negates it, so the chip holds no state of
            // its own and stays in step with any other writer of the flag.
            FilterChip(selected = onlyStock.value, onClick = { onlyStock.value = !onlyStock.value }, label = { Text(L("仅库存")) })
            Spacer(Modifier.width(8.dp))
            FilterChip(selected = onlyFavorites.value, onClick = { onlyFavorites.value = !onlyFavorites.value }, label = { Text(L("★ 仅自选")) })
            Spacer(Modifier.weight(1f))
            // The label receives the same state that this button flips.
            TextButton(onClick = { priceSort.value = !priceSort.value }) { PriceSortLabel(priceSort) }
        }
    }
}
