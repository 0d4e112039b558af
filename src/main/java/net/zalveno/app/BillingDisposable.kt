/*
 * Closes the billing client, if there is one, when the Compose effect is disposed.
 */
package net.zalveno.app

import androidx.compose.runtime.DisposableEffectResult

internal class BillingDisposable(private val billing: PlayBilling?) : DisposableEffectResult {
    override fun dispose() {
        billing?.close()
    }
}
