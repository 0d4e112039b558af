package net.zalveno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember

class MainActivity : ComponentActivity() {
    private var billing: PlayBilling? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized before setContent so locale state exists before any composition runs.
        LocaleState.initialize(applicationContext)
        setContent {
            // remember keeps one Api instance across recompositions.
            val api = remember { Api(applicationContext) }
            MaterialTheme(colorScheme = colors) {
                ZALVENO(api, billing)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checks purchases on each resume; does nothing while billing is null.
        billing?.restore()
    }
}
