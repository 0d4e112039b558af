/*
 * Chooses the refresh button's text from two shared flags, for use inside a Row.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class LoadingLabel(
    private val loading: MutableState<Boolean>,
    private val catalogCached: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
        // loading is checked first, so the first label shows while loading is true even if
        // catalogCached is also true. The last label shows only when both flags are false.
        Text(if (loading.value) L("连接中…") else if (catalogCached.value) L("离线目录 · 刷新") else L("库存 ↻"), fontSize = 11.sp)
    }
}
