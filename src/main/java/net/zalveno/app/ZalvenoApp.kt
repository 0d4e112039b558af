/*
 * Builds the app's single screen. The root remembers every piece of shared state and passes the
 * MutableStates themselves down to the tab content, the sheets and the dialogs, and to the suspend
 * loaders and actions they start, which write their results back into those same states. Start-up
 * runs once. Billing restores purchases whenever the signed-in user id changes, and moving to any
 * tab but the catalog reloads the account. Billing callbacks are reassigned after every
 * recomposition, and each Play purchase token is verified by one run at a time. Dialogs and sheets
 * are drawn after the Scaffold, each shown by its own flag or non-null state.
 */
package net.zalveno.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The live root: holds the state the pieces share, runs the start-up and billing effects, and
 * draws the Scaffold with its four tabs and the dialogs they open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZalvenoApp(api: Api, billing: PlayBilling?) {
    // Coroutines launched here from clicks and billing callbacks belong to this composition and
    // are cancelled when ZalvenoApp leaves it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A single host for every toast; the actions get it so they can report results and server
    // errors.
    val snack = remember { SnackbarHostState() }
    // Tab indices: 0 catalog, 1 lines, 2 inbox, 3 account.
    val tab = remember { mutableStateOf(0) }
    val products = remember { mutableStateOf(emptyList<Product>()) }
    val user = remember { mutableStateOf<JSONObject?>(null) }
    val orders = remember { mutableStateOf(emptyList<JSONObject>()) }
    val lastSync = remember { mutableStateOf("") }
    // The catalog loader sets this to true when it falls back to its saved copy because the server
    // can't be reached, and to false after a fresh load.
    val catalogCached = remember { mutableStateOf(false) }
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    // True shows the sign-in dialog below; dismissing it is refused while working is set.
    val auth = remember { mutableStateOf(false) }
    // A non-null product opens the purchase sheet.
    val selected = remember { mutableStateOf<Product?>(null) }
    val query = remember { mutableStateOf("") }
    val onlyStock = remember { mutableStateOf(false) }
    val onlyFavorites = remember { mutableStateOf(false) }
    // The set is read once, at first composition, from the private catalog preferences, and
    // getStringSet returns the empty default when the key is absent. toSet gives the state its own
    // set, not the instance the preferences hold.
    val favorites = remember { mutableStateOf(context.getSharedPreferences("catalog", Context.MODE_PRIVATE).getStringSet("favorites", emptySet())!!.toSet()) }
    val priceSort = remember { mutableStateOf(false) }
    // A shared busy flag. While it is true the sign-in, top-up and deletion dialogs and the
    // purchase sheet ignore dismissal, and their submit buttons are disabled, so a request in
    // flight can't be sent twice or left behind by closing the UI.
    val working = remember { mutableStateOf(false) }
    val wallet = remember { mutableStateOf<JSONObject?>(null) }
    // A non-null line replaces the order list with its inbox.
    val line = remember { mutableStateOf<JSONObject?>(null) }
    // The productsChanged callback below sets this to true as soon as billing reports any price,
    // with playPrices holding those prices.
    val playEnabled = remember { mutableStateOf(false) }
    val playRecharge = remember { mutableStateOf(false) }
    val playPrices = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val recharge = remember { mutableStateOf(false) }
    // The localized name of the policy whose dialog is open.
    val policy = remember { mutableStateOf<String?>(null) }
    val deleteRequest = remember { mutableStateOf(false) }
    // Starts as true so the first frames show the loading state before start-up has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // Purchase tokens being verified; verifyGooglePurchase releases each when it ends.
    val verifying = remember { mutableSetOf<String>() }

    // Keyed on Unit, so start-up runs once for the life of this composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { ZalvenoStartup(api, user, scope, context, loading, error, products, catalogCached, lastSync, orders, messages, wallet, line) }
    // SideEffect runs after each successful recomposition, so the callbacks are replaced every
    // time and always close over the current scope and states. With a null billing the safe calls
    // assign nothing.
    SideEffect {
        billing?.message = { toast(scope, snack, it) }
        billing?.productsChanged = { playPrices.value = it; playEnabled.value = it.isNotEmpty() }
        // add returns false for a token that is already in the set, so a repeated report of the
        // same purchase launches nothing until the first verification releases the token.
        billing?.purchased = { purchase ->
            if (verifying.add(purchase.purchaseToken)) scope.launch {
                verifyGooglePurchase(api, purchase, verifying, user, tab, scope, loading, error, orders, line, wallet, playEnabled, messages, snack)
            }
        }
    }
    // Billing is started when it enters the composition, and again if a different instance is
    // passed. The returned BillingDisposable is disposed when ZalvenoApp leaves the composition or
    // when the key changes.
    DisposableEffect(billing) { billing?.start(); BillingDisposable(billing) }
    // Keyed on the user's id, so restore runs after each sign-in or account change but not on
    // other updates to the user object. Signing out changes the key to null, and the null check
    // then skips restore.
    LaunchedEffect(user.value?.str("id")) { if (user.value != null) billing?.restore() }
    // Every switch to tab 1, 2 or 3 reloads the account, so those tabs always fetch fresh data;
    // returning to the catalog loads nothing.
    LaunchedEffect(tab.value) { if (tab.value != 0) loadAccount(scope, api, loading, error, user, tab, orders, line, wallet, playEnabled, messages) }
    // Closes the open line first, then returns to the catalog.
    BackHandler(line.value != null || tab.value != 0) {
        // Messages are cleared together with the line, so no SMS from the closed line stays in
        // state.
        if (line.value != null) { line.value = null; messages.value = emptyList() } else tab.value = 0
    }

    // ZalvenoScaffoldContent is called during this composition, and the value it returns fills the
    // content slot, reading the same states as everything else here.
    Scaffold(
        bottomBar = {
            Surface(color = Color.White, border = BorderStroke(1.dp, Line)) {
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The tags tab0 to tab3 are what the UI tests click. A click only sets tab;
                    // the LaunchedEffect keyed on tab does any loading.
                    repeat(4) { index ->
                        Box(Modifier.testTag("tab$index").clip(RoundedCornerShape(16.dp)).clickable { tab.value = index }.padding(12.dp)) { NavGlyph(index, tab.value == index) }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Cream,
        content = ZalvenoScaffoldContent(tab, products, user, orders, lastSync, catalogCached, messages, auth, selected, query, onlyStock,
            onlyFavorites, favorites, priceSort, working, wallet, line, playEnabled, playRecharge, recharge, policy, deleteRequest, loading,
            error, billing, clipboard, snack, scope, context, api),
    )

    // The fields are remembered inside this branch, so closing the dialog forgets them, and each
    // opening starts empty in sign-in mode with the agreement unchecked.
    if (auth.value) {
        val register = remember { mutableStateOf(false) }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val agreed = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!working.value) auth.value = false },
            confirmButton = {
                Button({
                    // ZalvenoLogin suspends, so it runs on the composition scope. The email is
                    // trimmed, but the password is sent exactly as typed.
                    scope.launch {
                        ZalvenoLogin(api, register.value, email.value.trim(), password.value, agreed.value, working, user, auth, tab, scope,
                            loading, error, orders, line, wallet, playEnabled, messages, snack)
                    }
                }, enabled = !working.value && email.value.isNotBlank() && password.value.isNotBlank() && (!register.value || agreed.value)) {
                    Text(if (register.value) L("创建账户") else L("登录"))
                }
            },
            dismissButton = { TextButton({ auth.value = false }, enabled = !working.value) { Text(L("返回")) } },
            title = { Text(if (register.value) L("创建 ZALVENO 账户") else L("欢迎回来")) },
            text = {
                Column {
                    // The policy dialog is composed after this one, so choosing a policy shows it
                    // on top of the still-open sign-in dialog.
                    AuthDialogContent(working.value, register, email, password, agreed) { policy.value = it }
                    TextButton({ external(context, scope, snack, "https://numbers.example/reset") }) { Text(L("忘记密码")) }
                }
            },
        )
    }
    // When selected goes back to null this block leaves the composition and its remembered values
    // are dropped. Reopening even the same product therefore starts with a fresh request id and an
    // unchecked agreement.
    selected.value?.let { product ->
        // One request id per product opened, reused for every retry, so the backend charges once.
        val requestId = remember(product.id) { UUID.randomUUID().toString() }
        val agreed = remember(product.id) { mutableStateOf(false) }
        // Dismissal is ignored while working, so swiping the sheet away can't abandon a purchase
        // in progress.
        ModalBottomSheet({ if (!working.value) selected.value = null }, containerColor = Cream) {
            // PurchaseSheetContent returns a value that is invoked here, inside the sheet's
            // content.
            with(PurchaseSheetContent(product, scope, api, requestId, tab, agreed, working, selected, loading, error, user, orders, line, wallet,
                playEnabled, messages, snack)) { invoke() }
        }
    }
    if (recharge.value) {
        // The amount defaults to 10 and is forgotten each time the dialog closes.
        val amount = remember { mutableStateOf("10") }
        // One request id per opening of the top-up dialog.
        val requestId = remember { UUID.randomUUID().toString() }
        // The amount field keeps only digits and '.', so pasting "$12.50" stores "12.50"; the $ is
        // drawn as a prefix and is not part of the value.
        AlertDialog(
            onDismissRequest = { if (!working.value) recharge.value = false },
            confirmButton = {
                PaymentButtonContent(scope, api, requestId, tab, working, amount, recharge, loading, error, user, orders, line, wallet, playEnabled,
                    messages, snack)()
            },
            dismissButton = { RechargeCancelContent(recharge, working)() },
            title = { Text(L("充值")) },
            text = {
                OutlinedTextField(amount.value, { amount.value = it.filter { c -> c.isDigit() || c == '.' } }, singleLine = true,
                    label = { Text(L("充值金额（5–500 美元）")) }, prefix = { Text("$") })
            },
        )
    }
    // Unlike the other sheets and dialogs, the Play sheet isn't held open by working and can be
    // swiped away at any time.
    if (playRecharge.value) {
        ModalBottomSheet({ playRecharge.value = false }, containerColor = Cream) {
            with(GooglePlaySheetContent(billing, playPrices, playRecharge, user)) { invoke() }
        }
    }
    // password and sent live inside this branch, so closing the dialog forgets both. Once sent is
    // true the field and the submit button disappear, and the dismiss button turns into the close
    // action.
    if (deleteRequest.value) {
        val password = remember { mutableStateOf("") }
        val sent = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!working.value) deleteRequest.value = false },
            confirmButton = {
                if (!sent.value) TextButton({ scope.launch { requestAccountDeletion(api, working, password, sent, scope, snack) } },
                    enabled = !working.value && password.value.isNotEmpty()) { Text(L("提交删除申请")) }
            },
            dismissButton = { TextButton({ deleteRequest.value = false }, enabled = !working.value) { Text(if (sent.value) L("关闭") else L("取消")) } },
            title = { Text(if (sent.value) L("已提交删除申请") else L("删除账号")) },
            text = {
                if (!sent.value) OutlinedTextField(password.value, { password.value = it }, singleLine = true, label = { Text(L("密码")) },
                    visualTransformation = PasswordVisualTransformation())
            },
        )
    }
    // The page is picked by comparing the shown name with the terms title, so any other name opens
    // the privacy page.
    policy.value?.let { name ->
        val url = if (name == L("使用条款")) "https://numbers.example/terms" else "https://numbers.example/privacy"
        // Opening the page also clears policy, so the dialog closes as the link opens; the body
        // shows the raw address.
        AlertDialog(
            onDismissRequest = { policy.value = null },
            confirmButton = { TextButton({ external(context, scope, snack, url); policy.value = null }) { Text(L("打开")) } },
            dismissButton = { TextButton({ policy.value = null }) { Text(L("关闭")) } },
            title = { Text(name) },
            text = { Text(url) },
        )
    }
}
