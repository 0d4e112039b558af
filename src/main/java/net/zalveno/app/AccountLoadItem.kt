/*
 * Renders a list item for the account screens: a page title chosen by view and a refresh button.
 * The constructor holds shared MutableState holders and passes all of them, with scope and api, to
 * loadAccount when the button is tapped. The refresh therefore writes into the same state objects
 * that the rest of the screen reads.
 */
package net.zalveno.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class AccountLoadItem(
    private val view: Int,
    private val scope: CoroutineScope,
    private val api: Api,
    private val tab: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val orders: MutableState<List<JSONObject>>,
    private val line: MutableState<JSONObject?>,
    private val wallet: MutableState<JSONObject?>,
    private val playEnabled: MutableState<Boolean>,
    private val messages: MutableState<List<JSONObject>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Any view other than 1 falls through to the inbox headings, so a view of 0 or 2 shows the
        // same title as 3 would.
        PageTitle(
            if (view == 1) "YOUR LINES / 02" else "PRIVATE INBOX / 03",
            if (view == 1) L("我的号码。") else L("私有收件箱。"),
            L("真实租期，清楚可见。")
        )
        // The button is disabled whenever loading.value is true; because that same loading holder
        // is handed to loadAccount, taps stay blocked for as long as the shared flag is set.
        TextButton(
            onClick = {
                loadAccount(
                    scope, api, loading, error, user, tab, orders, line,
                    wallet, playEnabled, messages
                )
            },
            enabled = !loading.value
        ) {
            Text(L("刷新"), fontWeight = FontWeight.Black)
        }
    }
}
