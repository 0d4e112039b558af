/*
 * Shows an action string as plain text, callable only from a RowScope receiver.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.EmptyActionLabel(action: String) {
    Text(action)
}
