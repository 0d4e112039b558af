/*
 * Runs the whole app UI: browsing a catalog of numbers, renting one with account balance, reading
 * its SMS, topping up through an XMR payment or Google Play, and managing the account.
 * MainActivity sets up LocaleState and PlayBilling, then ZALVENO keeps all screen state in
 * remembered MutableStates and switches between four tabs by index. Backend requests go through
 * Api.call in coroutines on one scope. Each request sets a busy or loading flag and sends
 * exceptions to failed, which clears all signed-in state on a 401. Play purchases arrive through
 * callbacks that are installed on PlayBilling on every composition, and each token is forwarded to
 * the backend once. Top-level helpers format JSON fields, prices, times and statuses for the
 * shared composables below.
 */
package net.zalveno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject


class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent, so the composition receives this instance.
     */
    private var billing: PlayBilling? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the first composition reads an initialized LocaleState.
        LocaleState.initialize(applicationContext)
        billing = PlayBilling(this)
        setContent {
            // Remembered, so recompositions reuse one Api built on the application context rather
            // than the activity.
            val api = remember { Api(applicationContext) }
            MaterialTheme(colorScheme = colors) {
                ZalvenoApp(api, billing)
            }
        }
    }

    /**
     * Each return to the foreground re-queries owned Play purchases, so a purchase finished
     * outside the app still reaches the purchased callback; restore does nothing while the client
     * is not connected.
     */
    override fun onResume() {
        super.onResume()
        billing?.restore()
    }
}


val Ink = Color(0xFF14233D)
val Cream = Color(0xFFF4F7FC)
val Lime = Color(0xFFDDEAFF)
val Muted = Color(0xFF65748B)
val Line = Color(0xFFE4EAF3)
/**
 * Shared 24dp corner shape used by ProductCard and PaymentCard.
 */
val Shape = RoundedCornerShape(24.dp)
val DisplayFont = FontFamily(Font(R.font.space_grotesk))
val Paper = Color(0xFFEBF1FA)
val Danger = Color(0xFFC8322B)
val Mint = Color(0xFF1F8A5B)

/**
 * Maps the palette onto Material roles. The transparent surfaceTint keeps elevated surfaces from
 * being tinted, and the container roles use Cream, Paper or white, so every surface stays in the
 * same light palette.
 */
private val colors = lightColorScheme(
    primary = Ink, onPrimary = Color.White, primaryContainer = Lime, onPrimaryContainer = Ink,
    secondary = Muted, onSecondary = Color.White, secondaryContainer = Paper, onSecondaryContainer = Ink,
    tertiary = Ink, onTertiary = Color.White,
    background = Cream, onBackground = Ink, surface = Cream, onSurface = Ink,
    surfaceVariant = Paper, onSurfaceVariant = Muted, surfaceTint = Color.Transparent,
    outline = Color(0xFF9CADC5), outlineVariant = Line,
    surfaceContainer = Cream, surfaceContainerHigh = Color.White, surfaceContainerHighest = Paper,
    surfaceContainerLow = Cream, surfaceContainerLowest = Color.White
)

@Composable
fun LanguageMenu() {
    val open = remember { mutableStateOf(false) }
    Box {
        TextButton({ open.value = true }, contentPadding = PaddingValues(8.dp)) { Text("🌐 ${LocaleState.language}") }
        DropdownMenu(open.value, { open.value = false }) {
            // Each entry pairs the code stored in LocaleState.language with the language's name
            // written in its own script.
            listOf("zh-CN" to "简体中文", "zh-TW" to "繁體中文", "en" to "English").forEach { (code, name) ->
                DropdownMenuItem({ Text(name) }, {
                    open.value = false
                    LocaleState.language = code
                })
            }
        }
    }
}

@Composable
private fun NativeHero() = Surface(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp), RoundedCornerShape(28.dp), Ink) {
    Column(Modifier.padding(22.dp).heightIn(min = 148.dp)) {
        Eyebrow("WELCOME BACK")
        Text("有你的数字，更有你的生活。", modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = Color.White,
            fontFamily = DisplayFont, fontSize = 26.sp, lineHeight = 33.sp, fontWeight = FontWeight.SemiBold)
        Text("购买、收号与管理全部在此完成。", modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = Color.White.copy(alpha = .62f), fontSize = 13.5.sp)
    }
}

/**
 * One catalog entry as parsed by products(); available is a stock count, and zero disables the
 * rent button in ProductCard.
 */
data class Product(val id: Int, val name: String, val price: Double, val available: Int)
/**
 * A missing items array gives an empty list. An item missing any of the four fields throws from
 * getInt, getString or getDouble, and loadCatalog handles that like a failed request.
 */
fun JSONObject.products() = optJSONArray("items")?.objects()?.map { Product(it.getInt("id"), it.getString("name"), it.getDouble("price"), it.getInt("available")) } ?: emptyList()
/**
 * Locale.US fixes the dot as the decimal separator whatever the device locale; 3.456 shows as
 * $3.46 and 5.0 as $5.00.
 */
fun usd(value: Double) = "$" + String.format(Locale.US, "%.2f", value)
/**
 * isNull is true both for a missing key and for JSON null, so both give an empty string and never
 * the text null.
 */
fun JSONObject.str(name: String) = if (isNull(name)) "" else optString(name)
/**
 * The extension and this wrapper would both compile to a static str(JSONObject, String) in the
 * same file class, so JvmName gives this one its own JVM name.
 */
@JvmName("strOf") fun str(o: JSONObject, name: String) = o.str(name)
/**
 * Every element must be an object; getJSONObject throws on any other type, which fails the whole
 * list.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Same JVM name clash as str: the extension also compiles to a static method taking a JSONArray.
 */
@JvmName("objectsOf") fun objects(a: JSONArray) = a.objects()
/**
 * A blank value shows a pending text. Otherwise T becomes a space and everything from the first
 * dot on is cut, so fractional seconds go together with any offset after them. A value with no dot
 * keeps its offset suffix.
 */
fun expiry(raw: String): String = if (raw.isBlank()) L("到期时间待返回") else raw.replace('T', ' ').substringBefore('.')
/**
 * Only a time already past reads as expired; under one hour left reads as about 1 hour. Days use
 * integer division, so 50 hours shows 2 days. A blank or unparseable value falls back to the "to be
 * confirmed" text.
 */
fun remaining(raw: String): String = runCatching {
    // Timestamps without an offset are server-local (UTC+8)
    val time = try { OffsetDateTime.parse(raw).toInstant() } catch (e: Exception) { LocalDateTime.parse(raw).toInstant(ZoneOffset.ofHours(8)) }
    // Positive while the time is still ahead; Instant.now is read on each call, so the text
    // changes only when the caller recomposes.
    val left = Duration.between(Instant.now(), time)
    // toHours truncates: 23h59m left gives 23 hours, and 24h10m gives 24, which the next line
    // shows as 1 day. The floor of 1 covers 0 to 59 minutes, because negative and zero values are
    // caught by the first branch.
    val hours = maxOf(1, left.toHours())
    when { left.isNegative || left.isZero -> L("已到期"); hours < 24 -> L("剩余约 {0} 小时", hours); else -> L("剩余约 {0} 天", hours / 24) }
}.getOrDefault(L("租期待确认"))
/**
 * Builds the whole map, translating every label, on each call, then looks up the raw backend
 * status; a code that is not in the map is shown unchanged.
 */
fun status(raw: String): String = mapOf(
    "processing" to L("号码正在分配"), "review" to L("分配结果核对中"), "failed" to L("分配失败 · 已返还余额"),
    "complete" to L("已分配"), "waiting" to L("等待付款"), "paying" to L("正在接收转账"),
    "confirming" to L("链上确认中"), "paid" to L("已到账"), "expired" to L("已过期"), "cancelled" to L("已取消")
)[raw] ?: raw

/**
 * Launched on the given scope because showSnackbar suspends until the snackbar is dismissed;
 * SnackbarHostState shows one at a time, so further calls wait their turn.
 */
fun toast(scope: CoroutineScope, snack: SnackbarHostState, text: String) {
    scope.launch { snack.showSnackbar(text) }
}

fun external(context: Context, scope: CoroutineScope, snack: SnackbarHostState, url: String) {
    // Links on the app's own site get the current language appended as a lang query parameter; all
    // other URLs open as given.
    val target = if (url.startsWith("https://numbers.example/")) url + "?lang=" + LocaleState.language else url
    // startActivity throws when no app can handle the intent; runCatching turns that into a
    // snackbar.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
        .onFailure { toast(scope, snack, L("没有可打开链接的应用")) }
}

fun copy(clipboard: ClipboardManager, scope: CoroutineScope, snack: SnackbarHostState, text: String) {
    // Replaces the clipboard contents, then confirms with a snackbar.
    clipboard.setText(AnnotatedString(text))
    toast(scope, snack, L("已复制"))
}

/**
 * Shared error path for backend calls. The parameters are named orders, wallet and line, but
 * ZALVENO passes numbers, payment and selectedNumber into them.
 */
fun failed(
    api: Api, user: MutableState<JSONObject?>, orders: MutableState<List<JSONObject>>, messages: MutableState<List<JSONObject>>,
    wallet: MutableState<JSONObject?>, line: MutableState<JSONObject?>, error: MutableState<String>, e: Exception,
) {
    // An ApiError with status 401 clears the session in Api and every signed-in state. With user
    // null, tabs 1 to 3 then fall back to the guest screen.
    if (e is ApiError && e.status == 401) {
        api.clear(); user.value = null; orders.value = emptyList(); messages.value = emptyList()
        wallet.value = null; line.value = null
        error.value = L("登录已过期，请重新登录。")
        return
    }
    // Any other error keeps all state and only stores the message, using a generic text when the
    // exception has none.
    error.value = e.message ?: L("连接暂时不可用")
}

/**
 * A response without a user object sets user to null, which the whole screen treats as signed out.
 */
suspend fun refreshUser(api: Api, user: MutableState<JSONObject?>) { user.value = api.call("me").optJSONObject("user") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZALVENO(api: Api, billing: PlayBilling?) {
    // One scope serves every request and snackbar; its coroutines are cancelled when ZALVENO
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val snack = remember { SnackbarHostState() }
    // Tab index: 0 catalog, 1 numbers, 2 balance, 3 account. The same index picks the NavGlyph
    // shape.
    val tab = rememberSaveableCompat { mutableStateOf(0) }
    val products = remember { mutableStateOf(emptyList<Product>()) }
    val numbers = remember { mutableStateOf(emptyList<JSONObject>()) }
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Holds either an order from get_order_list, a checkout's payment object or a top-up response;
    // all of them render through PaymentCard on tab 2.
    val payment = remember { mutableStateOf<JSONObject?>(null) }
    val user = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Shared by SMS loading, sign-in, checkout, top-up and account deletion; while it is true,
    // their buttons and the catalog's rent buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val showAuth = remember { mutableStateOf(false) }
    // Non-null opens the checkout sheet for that product.
    val renting = remember { mutableStateOf<Product?>(null) }
    // Non-null turns tab 1 from the number list into that number's message view.
    val selectedNumber = remember { mutableStateOf<JSONObject?>(null) }
    // A URL waiting in the open-link dialog; an empty value hides the dialog.
    val info = remember { mutableStateOf("") }
    val topUp = remember { mutableStateOf(false) }
    val billingSheet = remember { mutableStateOf(false) }
    // Play product id to formatted price. It is filled by productsChanged and emptied when the
    // billing service disconnects.
    val prices = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val accountLoading = remember { mutableStateOf(false) }
    val deleteAccount = remember { mutableStateOf(false) }
    // Purchase tokens already sent to the backend during this composition
    val handledPurchases = remember { mutableSetOf<String>() }
    val query = remember { mutableStateOf("") }
    val onlyAvailable = remember { mutableStateOf(false) }
    val sortByPrice = remember { mutableStateOf(false) }
    // Product ids stored as strings. toSet copies the set from SharedPreferences, which must not
    // be changed in place; the non-null default keeps the !! from failing.
    val favorites = remember { mutableStateOf(context.getSharedPreferences("catalog", Context.MODE_PRIVATE).getStringSet("favorites", emptySet())!!.toSet()) }
    val onlyFavorites = remember { mutableStateOf(false) }
    // Set when the catalog on screen comes from the cached copy after a failed request;
    // catalogUpdated holds the banner text for that case.
    val catalogStale = remember { mutableStateOf(false) }
    val catalogUpdated = remember { mutableStateOf("") }

    // Fetches the catalog and keeps the raw response in preferences, so a later failure can still
    // show the last good copy.
    fun loadCatalog() {
        scope.launch {
            loading.value = true
            notice.value = ""
            val prefs = context.getSharedPreferences("catalog", Context.MODE_PRIVATE)
            try {
                val result = api.call("get_product_list")
                products.value = result.products()
                // The cache is written only after products() has parsed the response, so a
                // response that fails to parse never replaces it.
                prefs.edit().putString("items", result.toString()).apply()
                catalogStale.value = false
                catalogUpdated.value = ""
            } catch (e: Exception) {
                // The cached JSON is parsed again. If nothing is cached or it fails to parse,
                // products keep their current value, and an empty list then shows the retry state.
                prefs.getString("items", null)?.let { cached -> runCatching { JSONObject(cached).products() }.getOrNull() }?.let {
                    products.value = it
                    catalogStale.value = true
                    catalogUpdated.value = L("连接暂时不可用")
                }
                // Runs even when the cache was used, so notice still gets the error and a 401
                // still signs the user out.
                failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
            }
            // Reached both after success and after any caught exception, so the catalog spinner
            // stops either way.
            loading.value = false
        }
    }

    // Refreshes the user first; numbers and the latest order are requested only while the session
    // is still valid.
    fun loadAccount() {
        scope.launch {
            accountLoading.value = true
            try {
                refreshUser(api, user)
                if (user.value != null) {
                    numbers.value = api.call("get_number_list").optJSONArray("items")?.objects() ?: emptyList()
                    // Only on the balance tab: the first item of the order list replaces whatever
                    // payment was shown before, including one from checkout or top-up, and an
                    // empty list sets it to null.
                    if (tab.value == 2) payment.value = api.call("get_order_list").optJSONArray("items")?.objects()?.firstOrNull()
                }
            } catch (e: Exception) {
                failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
            }
            // Only tab 1 reads this flag, to show its spinner.
            accountLoading.value = false
        }
    }

    // Opens the message view at once and clears the old messages, so SMS from another number never
    // show under this one while the request runs.
    fun loadSms(number: JSONObject) {
        selectedNumber.value = number
        messages.value = emptyList()
        scope.launch {
            busy.value = true
            try {
                // The number id is sent as a string, read through str, so a missing id is sent as
                // an empty string.
                messages.value = api.call("get_sms", JSONObject().put("number_id", number.str("id"))).optJSONArray("items")?.objects() ?: emptyList()
            } catch (e: Exception) {
                failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
            }
            busy.value = false
        }
    }

    // Keyed on Unit, so the catalog loads once when ZALVENO enters composition; later loads come
    // from the retry button.
    LaunchedEffect(Unit) { loadCatalog() }
    // SideEffect runs after every successful composition and reinstalls the callbacks, so they
    // always capture the current scope and state; PlayBilling calls only the latest lambdas.
    SideEffect {
        billing?.message = { toast(scope, snack, it) }
        billing?.productsChanged = { prices.value = it }
        billing?.purchased = { purchase ->
            if (user.value == null) toast(scope, snack, L("请登录购买时的 ZALVENO 账户，再恢复未完成订单。"))
            else if (handledPurchases.add(purchase.purchaseToken)) scope.launch {
                try {
                    // Sends the token and the first product id of the purchase to the backend.
                    api.call("google_play_purchase", JSONObject().put("purchase_token", purchase.purchaseToken).put("product_id", purchase.products.firstOrNull()))
                    toast(scope, snack, L("已到账"))
                    // Moves to the balance tab and reloads the account, so the credited balance
                    // shows up.
                    tab.value = 2
                    loadAccount()
                } catch (e: Exception) {
                    // Forgets the token after a failed request, so a later restore tries the
                    // credit again.
                    handledPurchases.remove(purchase.purchaseToken)
                    failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
                }
            }
        }
    }
    // start connects and queries. close ends the client connection when ZALVENO leaves the
    // composition or a different billing instance is passed in.
    DisposableEffect(billing) { billing?.start(); onDispose { billing?.close() } }
    // Keyed on the user id, so it reruns on sign-in, account switch and sign-out. It restores only
    // when a user is present, which gives purchases held back while signed out another delivery.
    LaunchedEffect(user.value?.str("id")) { if (user.value != null) billing?.restore() }
    // Every switch to tabs 1 to 3 reloads the account data; the catalog tab needs none.
    LaunchedEffect(tab.value) { if (tab.value != 0) loadAccount() }

    // Enabled only when there is somewhere to go back to inside the app. It closes an open number
    // first, then returns to the catalog; on the catalog, back goes to the system.
    BackHandler(selectedNumber.value != null || tab.value != 0) {
        if (selectedNumber.value != null) { selectedNumber.value = null; messages.value = emptyList() } else tab.value = 0
    }

    Scaffold(
        bottomBar = {
            Surface(color = Color.White, border = BorderStroke(1.dp, Line)) {
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Four tab buttons; each index sets the tab and picks its NavGlyph shape.
                    repeat(4) { index ->
                        Box(Modifier.clip(RoundedCornerShape(16.dp)).clickable { tab.value = index }.padding(12.dp)) { NavGlyph(index, tab.value == index) }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Cream
    ) { outer ->
        Column(Modifier.fillMaxSize().padding(outer)) {
            Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 12.dp, top = 18.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("ZALVENO", fontFamily = DisplayFont, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp, modifier = Modifier.weight(1f))
                LanguageMenu()
            }
            // Signed-out users see only the guest screen on tabs 1 to 3, which is what lets the
            // tab branches below read user.value with !!.
            if (user.value == null && tab.value != 0) Guest(L("立即登录")) { showAuth.value = true }
            else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
                when (tab.value) {
                    0 -> {
                        NativeHero()
                        // The trimmed query is matched as a case-insensitive substring of the
                        // product name; an empty query matches every product.
                        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(L("搜索")) })
                        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(onlyAvailable.value, { onlyAvailable.value = !onlyAvailable.value }, { Text(L("可用")) })
                            FilterChip(onlyFavorites.value, { onlyFavorites.value = !onlyFavorites.value }, { Text(L("收藏")) })
                            FilterChip(sortByPrice.value, { sortByPrice.value = !sortByPrice.value }, { Text(L("价格")) })
                        }
                        // The cached-copy banner shows above the list only after a failed fetch
                        // that fell back to the cache.
                        if (catalogStale.value) Pill(catalogUpdated.value)
                        when {
                            loading.value -> Loading(L("正在加载目录..."))
                            // An empty list here means nothing was loaded and nothing was cached;
                            // notice holds the error text that failed stored.
                            products.value.isEmpty() -> Empty(L("连接暂时不可用"), notice.value, L("重试"), { loadCatalog() })
                            else -> products.value
                                .filter { it.name.contains(query.value.trim(), true) }
                                .filter { !onlyAvailable.value || it.available > 0 }
                                .filter { !onlyFavorites.value || it.id.toString() in favorites.value }
                                .let { list -> if (sortByPrice.value) list.sortedBy { it.price } else list }
                                .forEach { product ->
                                    val key = product.id.toString()
                                    // Toggling replaces the whole set, so the state change
                                    // triggers recomposition, and the new set is written back at
                                    // once; product 12 is stored as "12".
                                    ProductCard(product, key in favorites.value, {
                                        val next = if (key in favorites.value) favorites.value - key else favorites.value + key
                                        favorites.value = next
                                        context.getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putStringSet("favorites", next).apply()
                                    }, {
                                        // Renting needs an account: a signed-out tap opens the
                                        // login dialog instead of checkout.
                                        if (user.value == null) showAuth.value = true else renting.value = product
                                    }, !busy.value)
                                    Spacer(Modifier.height(10.dp))
                                }
                        }
                    }
                    1 -> when {
                        selectedNumber.value != null -> {
                            val number = selectedNumber.value!!
                            // Header for the open number: its phone number as title, with the
                            // service and the readable expiry time below.
                            PageTitle("MESSAGES", number.str("phone_number"), "${number.str("service")} · ${expiry(number.str("expired_at"))}")
                            TextButton({ loadSms(number) }) { Text("⟳ ${L("刷新短信")}") }
                            when {
                                busy.value -> Loading(L("正在读取短信..."))
                                messages.value.isEmpty() -> Empty(L("还没有短信"), L("ZALVENO 会按实际到达时间为您显示验证码、通知和其他短信内容。"))
                                else -> messages.value.forEach { message ->
                                    val text = message.str("verification_code").ifBlank { message.str("smsContent") }
                                    AccountLink(text, L("复制")) { copy(clipboard, scope, snack, text) }
                                }
                            }
                        }
                        // Branch order matters: an open number comes before the loading spinner,
                        // so an account reload does not hide the message view.
                        accountLoading.value -> Loading(L("正在加载..."))
                        // Shows the last error when there is one, otherwise a welcome text.
                        numbers.value.isEmpty() -> Empty(L("我的号码"), notice.value.ifBlank { L("这里是您的个人空间，用于管理号码和续费。") })
                        else -> {
                            // A missing balance field shows as $0.00.
                            PageTitle("YOUR NUMBER. YOUR SPACE.", L("我的号码"), usd(user.value!!.optDouble("balance", 0.0)))
                            numbers.value.forEach { number ->
                                AccountLink(number.str("phone_number"), remaining(number.str("expired_at"))) { loadSms(number) }
                                Pill(status(number.str("status")))
                            }
                        }
                    }
                    2 -> {
                        PageTitle("BALANCE", usd(user.value!!.optDouble("balance", 0.0)), user.value!!.str("email"))
                        Button({ topUp.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(L("充值")) }
                        // The Play option appears only when a PlayBilling instance was passed in.
                        if (billing != null) OutlinedButton({ billingSheet.value = true }, Modifier.fillMaxWidth()) { Text("Google Play") }
                        // The card's refresh button calls loadAccount, which on this tab fetches
                        // the latest order again and replaces the card.
                        payment.value?.let { order -> PaymentCard(order, { copy(clipboard, scope, snack, it) }, { loadAccount() }, busy.value) }
                    }
                    else -> {
                        val account = user.value!!
                        PageTitle("ACCOUNT", account.str("email"), usd(account.optDouble("balance", 0.0)))
                        // Legal pages open through external, which adds the language parameter for
                        // the app's own site.
                        AccountLink(L("用户协议"), "→") { external(context, scope, snack, "https://numbers.example/terms") }
                        HorizontalDivider()
                        AccountLink(L("隐私协议"), "→") { external(context, scope, snack, "https://numbers.example/privacy") }
                        HorizontalDivider()
                        AccountLink(L("删除账号"), "→") { deleteAccount.value = true }
                        HorizontalDivider()
                        // Local sign-out: clears the session in Api and the same state that failed
                        // clears on a 401, then returns to the catalog without any backend call.
                        AccountLink(L("退出登录"), "→") {
                            api.clear(); user.value = null; numbers.value = emptyList(); messages.value = emptyList()
                            payment.value = null; selectedNumber.value = null; tab.value = 0
                        }
                    }
                }
                Spacer(Modifier.height(30.dp))
            }
        }
    }
    if (showAuth.value) {
        // Dismissing is ignored while a request runs; the forgot-password link goes to info, which
        // opens the confirm-link dialog.
        AuthDialog(busy.value, { if (!busy.value) showAuth.value = false }, { info.value = it }) { email, password, register, agreed ->
            scope.launch {
                busy.value = true
                try {
                    // Registration also sends the agreement flag; the dialog only enables submit
                    // in register mode after it is checked.
                    if (register) api.register(email, password, agreed) else api.login(email, password)
                    // If loading the user fails, the exception skips closing, so the dialog stays
                    // open with the error shown.
                    refreshUser(api, user)
                    showAuth.value = false
                    loadAccount()
                } catch (e: Exception) {
                    failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
                    // The text failed just stored in notice is shown again as a snackbar over the
                    // dialog.
                    toast(scope, snack, notice.value)
                }
                busy.value = false
            }
        }
    }
    renting.value?.let { product ->
        val confirmed = remember(product.id) { mutableStateOf(false) }
        val key = remember(product.id) { UUID.randomUUID().toString() }
        // The sheet cannot be dismissed while an order is being submitted.
        ModalBottomSheet({ if (!busy.value) renting.value = null }, containerColor = Cream) {
            Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PageTitle("CHECKOUT", product.name, L("{0} 可用", product.available))
                Text(usd(product.price), fontFamily = DisplayFont, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(confirmed.value, { confirmed.value = it })
                    Text(L("确认后会使用 ZALVENO 余额提交本单；余额不足时可在订单表单中充值。"), color = Muted, fontSize = 12.5.sp, lineHeight = 20.sp)
                }
                Button({
                    scope.launch {
                        busy.value = true
                        try {
                            val order = api.call("create_order", JSONObject().put("product_id", product.id).put("idempotency_key", key))
                            // The order's payment object becomes the payment card; an order
                            // without one gives null.
                            payment.value = order.optJSONObject("payment")
                            renting.value = null
                            // Goes to the numbers tab; the tab change and the direct call both
                            // reload account data.
                            tab.value = 1
                            loadAccount()
                        } catch (e: Exception) {
                            failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
                            toast(scope, snack, notice.value)
                        }
                        busy.value = false
                    }
                }, Modifier.fillMaxWidth(), enabled = confirmed.value && !busy.value) { Text(L("使用 ZALVENO 余额")) }
            }
        }
    }
    if (topUp.value) {
        // Both are remembered inside the if, so closing the dialog drops them. Reopening starts at
        // 10 with a new idempotency key, and retries within one dialog send the same key.
        val amount = remember { mutableStateOf("10") }
        val key = remember { UUID.randomUUID().toString() }
        AlertDialog(
            onDismissRequest = { if (!busy.value) topUp.value = false },
            confirmButton = {
                TextButton({
                    scope.launch {
                        busy.value = true
                        try {
                            // The whole response becomes payment, unlike checkout, which takes its
                            // payment field. The amount is sent as the typed string, e.g. "12.5".
                            payment.value = api.call("create_xmr_payment", JSONObject().put("amount", amount.value).put("idempotency_key", key))
                            topUp.value = false
                            // The dialog opens from tab 2, so the tab may not change; loadAccount
                            // on that tab then replaces payment with the first entry of
                            // get_order_list.
                            tab.value = 2
                            loadAccount()
                        } catch (e: Exception) {
                            failed(api, user, numbers, messages, payment, selectedNumber, notice, e)
                            toast(scope, snack, notice.value)
                        }
                        busy.value = false
                    }
                }, enabled = !busy.value && amount.value.toDoubleOrNull() != null) { Text(L("充值")) }
            },
            dismissButton = { TextButton({ topUp.value = false }, enabled = !busy.value) { Text(L("取消")) } },
            title = { Text(L("充值")) },
            text = { OutlinedTextField(amount.value, { amount.value = it.filter { c -> c.isDigit() || c == '.' } }, singleLine = true, prefix = { Text("$") }) }
        )
    }
    if (billingSheet.value) {
        ModalBottomSheet({ billingSheet.value = false }, containerColor = Cream) {
            Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp)) {
                Eyebrow("GOOGLE PLAY")
                // One row per Play product with a loaded price; the map is empty until details
                // arrive and again after a disconnect, which leaves the sheet blank.
                prices.value.forEach { (id, price) ->
                    AccountLink(id, price) {
                        billingSheet.value = false
                        // Closes the sheet before Play's purchase screen opens and passes the user
                        // id, which PlayBilling.launch hashes.
                        billing?.launch(id, user.value?.str("id").orEmpty())
                    }
                }
            }
        }
    }
    if (deleteAccount.value) {
        // Remembered inside the if, so each opening starts with an empty reason and the request
        // not yet sent.
        val reason = remember { mutableStateOf("") }
        val sent = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!busy.value) deleteAccount.value = false },
            confirmButton = {
                if (!sent.value) TextButton({
                    scope.launch {
                        busy.value = true
                        try {
                            api.call("delete_account", JSONObject().put("reason", reason.value))
                            sent.value = true
                        } catch (e: Exception) {
                            // Errors here skip failed, so a 401 shows its message without signing
                            // out.
                            toast(scope, snack, e.message ?: L("连接暂时不可用"))
                        }
                        busy.value = false
                    }
                }, enabled = !busy.value) { Text(L("提交删除申请")) }
            },
            dismissButton = { TextButton({ deleteAccount.value = false }, enabled = !busy.value) { Text(if (sent.value) L("关闭") else L("取消")) } },
            title = { Text(if (sent.value) L("已提交删除申请") else L("删除账号")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The reason field is hidden once the request has been sent.
                    if (!sent.value) OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth())
                    TextButton({ external(context, scope, snack, "https://numbers.example/privacy") }) { Text(L("隐私协议")) }
                }
            }
        )
    }
    if (info.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { info.value = "" },
            confirmButton = { TextButton({ external(context, scope, snack, info.value); info.value = "" }) { Text(L("打开")) } },
            dismissButton = { TextButton({ info.value = "" }) { Text(L("关闭")) } },
            title = { Text(Uri.parse(info.value).host ?: info.value) },
            text = { Text(info.value) }
        )
    }
}

/**
 * Plain remember: the value survives recomposition but not activity recreation or process death.
 */
@Composable
private fun <T> rememberSaveableCompat(init: () -> T): T = remember { init() }

@Composable
fun Eyebrow(value: String) { Text(L(value), color = Muted, fontSize = 10.sp, fontFamily = DisplayFont, fontWeight = FontWeight.Medium, letterSpacing = 1.8.sp) }

@Composable
fun Pill(value: String) { Text(value, color = Muted, fontSize = 10.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Paper).padding(horizontal = 8.dp, vertical = 5.dp)) }

@Composable
fun PageTitle(eyebrow: String, title: String, subtitle: String) = Column(Modifier.padding(vertical = 10.dp)) {
    Eyebrow(eyebrow)
    Text(title, modifier = Modifier.padding(top = 10.dp, bottom = 10.dp), fontSize = 31.sp, lineHeight = 38.sp, fontWeight = FontWeight.Bold)
    Text(subtitle, color = Muted, fontSize = 13.sp, lineHeight = 21.sp)
}

@Composable
fun Loading(message: String) = Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    Text(message, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 16.dp))
}

@Composable
fun Empty(title: String, body: String, action: String? = null, onAction: () -> Unit = {}) = Column(Modifier.fillMaxWidth().padding(vertical = 35.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text("✳", color = Muted, fontSize = 42.sp)
    Text(title, fontWeight = FontWeight.SemiBold, fontSize = 25.sp, lineHeight = 33.sp)
    Text(body, color = Muted, fontSize = 13.sp, lineHeight = 22.sp)
    action?.let { Button(onAction, shape = RoundedCornerShape(13.dp)) { Text(it) } }
}

@Composable
fun Guest(title: String, onLogin: () -> Unit) = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
    PageTitle("YOUR NUMBER. YOUR SPACE.", title, L("登录后查看号码、到期时间和私有短信。"))
    Empty("+1", L("一条连接，留给你的私人生活。"), L("登录 / 注册 ↗"), onLogin)
}

@Composable
fun AccountLink(label: String, value: String, onClick: () -> Unit) = Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.Top) {
    Text(label, Modifier.weight(1f), fontSize = 14.sp)
    Text(value, color = Muted)
}

@Composable
fun NavGlyph(icon: Int, selected: Boolean) = Canvas(Modifier.size(21.dp)) {
    val color = if (selected) Ink else Muted
    // All sizes are fractions of the 21dp canvas, so the shapes scale with it; the stroke is 1.6dp
    // converted to pixels.
    val w = size.width; val h = size.height; val stroke = Stroke(1.6.dp.toPx())
    // Any index other than 0, 1 or 2, including 3, draws a circle above the upper half of an
    // ellipse.
    when (icon) {
        // Index 0: a rounded square with a centred plus.
        0 -> { drawRoundRect(color, size = Size(w, h), cornerRadius = CornerRadius(w * .17f), style = stroke); drawLine(color, Offset(w * .5f, h * .2f), Offset(w * .5f, h * .8f), stroke.width); drawLine(color, Offset(w * .2f, h * .5f), Offset(w * .8f, h * .5f), stroke.width) }
        // Index 1: a narrow upright rounded rectangle, 62% of the width, with a short line near
        // its bottom edge.
        1 -> { drawRoundRect(color, Offset(w * .19f, 0f), Size(w * .62f, h), CornerRadius(w * .15f), style = stroke); drawLine(color, Offset(w * .39f, h * .78f), Offset(w * .61f, h * .78f), stroke.width) }
        // Index 2: a rectangle with lines from both top corners meeting at its centre, forming a
        // V.
        2 -> { drawRoundRect(color, Offset(0f, h * .12f), Size(w, h * .76f), CornerRadius(w * .12f), style = stroke); drawLine(color, Offset(0f, h * .2f), Offset(w * .5f, h * .57f), stroke.width); drawLine(color, Offset(w, h * .2f), Offset(w * .5f, h * .57f), stroke.width) }
        else -> { drawCircle(color, w * .2f, Offset(w * .5f, h * .25f), style = stroke); drawArc(color, 180f, 180f, false, Offset(w * .1f, h * .55f), Size(w * .8f, h * .8f), style = stroke) }
    }
}

@Composable
fun Brand(index: Int) {
    val context = LocalContext.current
    // Keyed on the index, so the asset is read and decoded once per id rather than on every
    // recomposition.
    val bitmap = remember(index) {
        runCatching { context.assets.open("brands/$index.png").use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
    }
    Box(Modifier.size(43.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).border(1.dp, Line, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap, null, Modifier.size(29.dp))
        else Text("+1", color = Muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ProductCard(product: Product, favorite: Boolean, onFavorite: () -> Unit, onRent: () -> Unit, enabled: Boolean) = Surface(shape = Shape, color = Color.White, border = BorderStroke(1.dp, Line)) {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
        Brand(product.id)
        Column(Modifier.weight(1f)) {
            Text(product.name, fontFamily = DisplayFont, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
            Text(L("{0} 可用", product.available), color = Muted, fontSize = 10.5.sp, modifier = Modifier.padding(top = 3.dp))
        }
        // The star toggles the favorite through the caller's onFavorite; it is filled and darker
        // when the product is a favorite.
        TextButton(onFavorite) { Text(if (favorite) "★" else "☆", color = if (favorite) Ink else Muted) }
        // Disabled at zero stock or when the caller passes enabled as false.
        Button(onRent, enabled = enabled && product.available > 0, shape = RoundedCornerShape(12.dp)) { Text(usd(product.price)) }
    }
}

@Composable
private fun AuthDialog(busy: Boolean, onDismiss: () -> Unit, onMessage: (String) -> Unit, onSubmit: (String, String, Boolean, Boolean) -> Unit) {
    val register = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button({ onSubmit(email.value, password.value, register.value, agreed.value) }, enabled = !busy && email.value.isNotBlank() && password.value.isNotBlank() && (!register.value || agreed.value)) {
                Text(if (register.value) L("创建账户") else L("登录"))
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text(L("返回")) } },
        title = { Text(if (register.value) L("创建 ZALVENO 账户") else L("欢迎回来")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Every edit is trimmed, so spaces can never be typed anywhere in the email.
                OutlinedTextField(email.value, { email.value = it.trim() }, label = { Text(L("邮箱")) }, singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password.value, { password.value = it }, label = { Text(L("密码")) }, singleLine = true, enabled = !busy, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                if (register.value) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(agreed.value, { agreed.value = it })
                    Text(L("我已阅读并同意用户协议与隐私协议。"), fontSize = 12.sp)
                }
                // Switching modes keeps the typed fields and the agreement box as they are.
                TextButton({ register.value = !register.value }) { Text(if (register.value) L("已有账户？直接登录") else L("没有账户？注册并领取首单优惠")) }
                // Sends the reset link to the caller, which shows it in the open-link dialog.
                TextButton({ onMessage("https://numbers.example/reset") }) { Text(L("忘记密码")) }
            }
        }
    )
}

@Composable
private fun PaymentCard(order: JSONObject, onCopy: (String) -> Unit, onRefresh: () -> Unit, busy: Boolean) = Surface(shape = Shape, color = Color.White, border = BorderStroke(1.dp, Line)) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("CHECKOUT")
            Spacer(Modifier.weight(1f))
            Pill(status(order.str("status")))
        }
        // The amount is shown as the server's string, not parsed, followed by XMR.
        Text(order.str("amount") + " XMR", fontFamily = DisplayFont, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        val address = order.str("address")
        // Without an address, the QR code and address text are left out, and the copy button below
        // is disabled.
        if (address.isNotBlank()) {
            PaymentQr(address)
            Text(address, color = Muted, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace)
        }
        // Remaining time until the payment expires, formatted by remaining.
        Text(remaining(order.str("expired_at")), color = Muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton({ onCopy(address) }, enabled = address.isNotBlank()) { Text(L("复制")) }
            Button(onRefresh, enabled = !busy) { Text(L("刷新")) }
        }
    }
}

@Composable
fun PaymentQr(value: String) {
    val bitmap = remember(value) {
        runCatching {
            // Encoded at 420 by 420 pixels and scaled down to 160dp on screen; if encoding throws,
            // runCatching gives null and no image is drawn.
            val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 420, 420)
            // Pixels are row-major: index i maps to column i % 420 and row i / 420, so index 421
            // is (1, 1). Set modules are opaque black and the rest opaque white.
            val pixels = IntArray(420 * 420) { if (matrix.get(it % 420, it / 420)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
            Bitmap.createBitmap(pixels, 420, 420, Bitmap.Config.ARGB_8888).asImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Image(bitmap, L("当前订单收款地址二维码"), Modifier.size(160.dp))
    }
}
