/*
 * Small catalogue-page composables that read or write the shared states they are given. Their
 * display texts pass through L, so they follow the chosen language. CatalogSearchField writes
 * every keystroke straight into query; the others only read their state.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A page's opening title; callers pass untranslated keys.
 */
@Composable
fun SectionIntro(eyebrow: String, title: String, body: String) = PageTitle(eyebrow, L(title), L(body))

// The catalogue's search field; the grid filters on the query as it is typed.
@Composable
fun CatalogSearchField(query: MutableState<String>) {
    OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(L("搜索服务")) }, shape = RoundedCornerShape(15.dp))
}

// The time of the last successful catalogue load; nothing until one has succeeded.
@Composable
fun LastSyncText(lastSync: MutableState<String>) {
    if (lastSync.value.isNotEmpty()) Text(L("上次同步 · {0}", lastSync.value), Modifier.padding(vertical = 8.dp), color = Muted, fontSize = 11.sp)
}

/**
 * Like SectionIntro, takes an untranslated key and localizes it.
 */
@Composable
fun LoadingCard(text: String) = Loading(L(text))

// A guest sees the sign-in word, a signed-in user the balance.
@Composable
fun ZalvenoSignInLabel(user: MutableState<JSONObject?>) {
    Text(user.value?.let { usd(it.optDouble("balance", 0.0)) } ?: L("登录"))
}

/**
 * Reflects only the priceSort flag. The sorting itself is applied by the catalogue grid.
 */
@Composable
fun PriceSortLabel(priceSort: MutableState<Boolean>) {
    Text(if (priceSort.value) L("价格排序 ↑") else L("默认排序"), fontSize = 12.sp)
}
