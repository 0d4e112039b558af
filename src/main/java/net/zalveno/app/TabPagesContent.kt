/*
 * Draws the body of each main tab from the screen's shared states: the catalogue grid, the order
 * and message lists, or the account page. Every state is owned by the caller and handed in at
 * construction. The class reads them during composition, so any change recomposes the current
 * page. It writes them only from click handlers, for example auth for sign-in prompts, recharge
 * and playRecharge for the sheets, and policy and deleteRequest for account links. Backend work is
 * started by checkPayment, signOut or loadAccount, or by the item helpers built here.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Content of the main tabs: 0 is the catalog, 1 and 2 list orders, anything else is the account page.
@Suppress("UNUSED_PARAMETER")
internal class TabPagesContent(
    private val coroutineScope: CoroutineScope,
    private val api: Api,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val tab: MutableState<Int>,
    private val products: MutableState<List<Product>>,
    private val query: MutableState<String>,
    private val onlyStock: MutableState<Boolean>,
    private val onlyFavorites: MutableState<Boolean>,
    private val favorites: MutableState<Set<String>>,
    private val priceSort: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val catalogCached: MutableState<Boolean>,
    private val lastSync: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val orders: MutableState<List<JSONObject>>,
    private val messages: MutableState<List<JSONObject>>,
    private val wallet: MutableState<JSONObject?>,
    private val line: MutableState<JSONObject?>,
    private val auth: MutableState<Boolean>,
    private val selected: MutableState<Product?>,
    private val working: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val playEnabled: MutableState<Boolean>,
    private val billing: PlayBilling?,
    private val playRecharge: MutableState<Boolean>,
    private val recharge: MutableState<Boolean>,
    private val policy: MutableState<String?>,
    private val deleteRequest: MutableState<Boolean>,
) {
    // The branch is chosen from the page argument alone. tab is never read here; it is only passed
    // on to helpers.
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, page: Int) {
        // Pages 1 and 2 share one branch. Any other value besides 0, negatives included, falls
        // through to the account page.
        when (page) {
            0 -> {
                // Reading every filter state here subscribes the page to it, so typing or toggling
                // a filter recomputes visible and sortedVisible.
                val allProducts: List<Product> = products.value
                val searchQuery: String = query.value
                val stockOnly: Boolean = onlyStock.value
                val favoritesOnly: Boolean = onlyFavorites.value
                val favoriteIds: Set<String> = favorites.value
                val priceSortOn: Boolean = priceSort.value
                // The default order ranks products by where their lowercased name sits in this
                // list. For example, "Telegram" gets 0, "Google" 5 and "Tik Tok" 4, while any
                // unlisted name gets 99 and comes after all listed ones. Ties, including every
                // unlisted name, fall back to the most stock first.
                val services: List<String> =
                    listOf("telegram", "whatsapp", "chatgpt", "claude", "tik tok", "google", "apple", "instagram")
                // Name and ServiceName(name) are both matched case-insensitively. An empty query
                // matches every product, so only the stock and favorite filters apply.
                val visible: List<Product> = allProducts.filter { product: Product ->
                    val contains = product.name.contains(searchQuery, true) || ServiceName(product.name)
                        .contains(searchQuery, true)
                    // A product stays only if it matches the query and no active filter rejects
                    // it. With stock-only on, available at 0 or below hides it. With
                    // favorites-only on, its id as text must be in favoriteIds. With both on, a
                    // favourite with available 0 is hidden.
                    contains &&
                            !(stockOnly && product.available <= 0) &&
                            !(favoritesOnly && !favoriteIds.contains(product.id.toString()))
                }
                // With price sort on, products are ordered by price, cheapest first.
                val sortedVisible: List<Product> = if (priceSortOn) visible.sortedWith(compareBy { product: Product ->
                    product.price
                }) else visible.sortedWith(
                    compareBy { product: Product ->
                        services.indexOf(product.name.lowercase()).let { if (it < 0) 99 else it }
                    }.thenByDescending { product: Product ->
                        product.available
                    }
                )
                // Adaptive columns fit as many cells of at least 160 dp as the width allows. The
                // intro, search, chips, header and status rows each span every column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // SectionIntro localizes these keys; without a translation they are shown as
                    // written.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SectionIntro(
                            "CATALOG / 主页",
                            "已有号码，\n直接使用。",
                            "从稳定频道购入真实号码。绿色可立即使用，橙色需要接单，红色暂无库存。",
                        )
                    }
                    // The search field writes query directly, and the read of query.value above
                    // makes each keystroke filter the list again.
                    item(span = {GridItemSpan(maxLineSpan)}) { CatalogSearchField(query) }
                    // Only the three filter states are handed over. Their effect reaches this page
                    // through the states read above.
                    item(span = {GridItemSpan(maxLineSpan)}) { FilterChipsItem(onlyStock, onlyFavorites, priceSort).run { FilterChips() } }
                    item(span = {GridItemSpan(maxLineSpan)}) {
                        // The header gets the already filtered and sorted list, plus products,
                        // catalogCached, lastSync and the account states, all passed on unchanged.
                        CatalogHeaderItem(
                            sortedVisible, coroutineScope, api, context, loading, error, products, catalogCached,
                            lastSync, user, orders, messages, wallet, line,
                        ).run { Header() }
                    }
                    // The loading card is shown only while nothing has been loaded yet. During a
                    // refresh the products already held stay visible instead.
                    if (loading.value && products.value.isEmpty()) item(span = {GridItemSpan(maxLineSpan)}) {
                        // During the first load the grid shows the intro, the controls and this
                        // card, and the same loading flag keeps the empty card below hidden.
                        LoadingCard("正在读取当前目录…")
                    }
                    // The empty state waits until loading ends, so a first fetch does not flash
                    // "no result".
                    if (!loading.value && sortedVisible.isEmpty()) item(span = {GridItemSpan(maxLineSpan)}) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(28.dp))
                                .background(Paper)
                                .padding(28.dp),
                            Arrangement.spacedBy(8.dp),
                            Alignment.Start,
                        ) {
                            // The favorites wording takes precedence whenever that filter is on,
                            // even if the search or stock filter is what emptied the list.
                            Eyebrow(if (onlyFavorites.value) "NO FAVORITES" else "NO RESULT")
                            // The title and hint use the same favourites test as the eyebrow, so
                            // all three texts always switch together.
                            val title: String =
                                L(if (onlyFavorites.value) "暂无收藏。" else "没有找到。")
                            Text(
                                title,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 28.sp,
                            )
                            val hint: String =
                                L(if (onlyFavorites.value) "点击服务卡片上的⭐，把常用号码放到这里。" else "试试关闭“只看有货”，或搜索其他服务。")
                            Text(hint, color = Muted)
                        }
                    }
                    // Products are keyed by id. Compose rejects duplicate keys in one lazy grid,
                    // so sortedVisible must not hold two products with the same id.
                    items(sortedVisible.size, { sortedVisible[it].id }) { i ->
                        GridItemContent(
                            sortedVisible,
                            context,
                            favorites,
                            user,
                            auth,
                            selected,
                            catalogCached,
                            working,
                        )(this, i)
                    }
                    // The sync line is the grid's last item, after all product cells. It draws
                    // nothing until a load has set lastSync.
                    item(span = {GridItemSpan(maxLineSpan)}) { LastSyncText(lastSync) }
                }
            }
            // Tabs 1 and 2 share one layout. When a line is selected, its messages replace the
            // order list on both tabs.
            2, 1 -> {
                // Guests get a sign-in prompt whose text depends on the tab. Tapping it sets auth.
                if (user.value == null) Guest(if (page == 1) L("你的号码，\n在这里集合。") else L("只属于你的消息。")) {
                    auth.value = true
                } else if (line.value != null) LazyColumn(
                    contentPadding = PaddingValues(22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // With a line selected, the list starts with its header and the refresh
                    // button, followed by the empty notice or the messages. No orders are shown.
                    item { LineHeaderItem(line, messages, clipboard, coroutineScope, snack)(this) }

                    item {
                        // The refresh item is handed user, orders and wallet as well as line and
                        // messages.
                        RefreshButtonItem(coroutineScope, api, loading, line, messages, error, user, orders, wallet)(this)
                    }
                    // "No messages" appears only once loading has finished and the line has none.
                    if (!loading.value && messages.value.isEmpty()) item { EmptyInboxItem() }
                    // messages.value is captured once, so the count and the key lambda index the
                    // same list within this composition.
                    val lineMessages: List<JSONObject> = messages.value
                    // Messages are keyed by their "id" field, so each id must be unique within the
                    // list.
                    items(lineMessages.size, { i: Int -> str(lineMessages[i], "id") }) { index ->
                        SmsItemContent(lineMessages, clipboard, coroutineScope, snack)(this, index)
                    }
                } else LazyColumn(
                    contentPadding = PaddingValues(22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item {
                        // Handed the page plus exactly the arguments loadAccount takes, in the
                        // same order.
                        AccountLoadItem(
                            page, coroutineScope, api, tab, loading, error, user, orders, line, wallet, playEnabled, messages
                        ).run { Content() }
                    }
                    // The loading card is added above any orders already shown, not in place of
                    // them.
                    if (loading.value) item { LoadingCard("正在加载订单…") }

                    // Tab 2 only lists completed orders that carry a number.
                    val source: List<JSONObject> = if (page == 2) orders.value.filter { order: JSONObject ->
                        str(order, "status") == "complete" && str(order, "phone").isNotBlank()
                    } else orders.value
                    // The empty card is shown only after loading. On tab 2 it also appears when
                    // orders exist but none is complete with a phone.
                    if (!loading.value && source.isEmpty()) item { EmptyStateItem(tab).run { Content() } }
                    // Orders are keyed by "id", which must be unique within the filtered source.
                    items(source.size, { i -> str(source[i], "id") }) { i ->
                        OrderItemContent(
                            source, clipboard, coroutineScope, api, snack, line, messages, loading, error, user,
                            orders, wallet,
                        )(this, i)
                    }
                }
            }

            else -> {
                // The account page needs a signed-in user. A guest gets a prompt that raises auth
                // when tapped.
                if (user.value == null) Guest(L("私人空间，\n从这里开始。")) {
                    auth.value = true
                } else {
                    // The whole column scrolls with one remembered scroll state, so its position
                    // survives recomposition.
                    Column(
                        Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(22.dp),
                        Arrangement.spacedBy(15.dp),
                        Alignment.Start,
                    ) {
                        // This branch runs only when user.value was non-null at the check above.
                        PageTitle("YOUR SPACE / 04", L("账户。"), str(user.value!!, "email"))
                        // The balance block sits on an Ink surface, which is why its texts are
                        // drawn in white.
                        Surface(
                            shape = Shape,
                            color = Ink,
                        ) {
                            // Inside the block the balance falls back from the wallet to the user,
                            // so a figure shows even before the wallet loads.
                            BalanceBlockContent(wallet = wallet, user = user)

                        }
                        // wallet.value is read once, so the button, the payment cards and the
                        // ledger below all use the same snapshot.
                        val walletData = wallet.value
                        // The recharge button stays disabled until a wallet is loaded and its
                        // "enabled" flag is true. A missing flag reads as false.
                        val rechargeEnabled: Boolean = (walletData != null && walletData.optBoolean("enabled"))
                        // Opening the USDT sheet only sets recharge; the sheet is drawn wherever
                        // that flag is observed. While rechargeEnabled is false, for example when
                        // the wallet has no "enabled" field, tapping does nothing.
                        Button(
                            onClick = { recharge.value = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            enabled = rechargeEnabled,
                            shape = RoundedCornerShape(15.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Lime,
                                contentColor = Ink,
                            ),
                        ) { Text(L("USDT 充值")) }
                        // The Google Play button is shown only when a billing client was given,
                        // and it opens its sheet by setting playRecharge.
                        if (billing != null) OutlinedButton({ playRecharge.value = true }, Modifier.fillMaxWidth()) { Text("Google Play") }
                        Text(
                            L("仅支持 USDT-TRC20 · 确认到账后自动增加余额"),
                            color = Muted,
                            fontSize = 11.sp,
                        )

                        // Without a wallet or a "payments" array this stays null and no payment
                        // cards are drawn.
                        val payments: List<JSONObject>? =
                            walletData?.optJSONArray("payments")?.let { objects(it) }
                        // Each payment gets its own card. The copy action copies whatever value
                        // the card hands it, and the check action launches checkPayment for that
                        // payment.
                        payments?.let { list ->
                            list.forEach { payment ->
                                Surface(shape = Shape, color = Color.White, border = BorderStroke(1.dp, Line)) { PaymentCardContent(
                                    payment,
                                    { value -> copy(clipboard, coroutineScope, snack, value) },
                                    {
                                        // The payment check runs in a coroutine so it can suspend
                                        // without blocking the click handler.
                                        coroutineScope.launch {
                                            // checkPayment raises working for the whole check, so
                                            // every card is handed working.value true until it
                                            // finishes. The reload it runs replaces wallet, and
                                            // with it these cards.
                                            checkPayment(
                                                api, payment, working, coroutineScope, loading, error, user,
                                                tab, orders, line, wallet, playEnabled, messages, snack,
                                            )
                                        }
                                    },
                                    working.value,
                                ) }
                            }
                        }
                        // A missing wallet or ledger becomes an empty list, and the whole activity
                        // section is then hidden.
                        val ledger: List<JSONObject> =
                            walletData?.optJSONArray("ledger")?.let { objects(it) } ?: emptyList()
                        if (ledger.isNotEmpty()) {
                            Eyebrow("RECENT ACTIVITY")
                            // At most the first 8 ledger entries are listed, in the order the
                            // wallet gives them.
                            ledger.take(8).forEach { entry ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 7.dp),
                                    Arrangement.Start,
                                    Alignment.Top,
                                ) {
                                    // Ledger labels pass through L, so a label that matches a
                                    // translation key is translated and any other is shown as
                                    // given.
                                    Text(L(str(entry, "label")), Modifier.weight(1f), fontSize = 13.sp)
                                    // The amount is divided by 100 before formatting, so 250
                                    // reaches usd as 2.5. A missing amount reads as NaN through
                                    // optDouble.
                                    Text(
                                        usd(entry.optDouble("amount") / 100),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }

                        // The divider separates the wallet and activity section from the account
                        // links below.
                        HorizontalDivider(color = Line)
                        // The contact link opens an external address through external, which is
                        // given the context, scope and snackbar.
                        AccountLink(
                            L("联系客服"),
                            "↗"
                        ) {
                            external(
                                context,
                                coroutineScope,
                                snack,
                                "https://t.me/support_example",
                            )
                        }
                        // The privacy link opens nothing directly. It stores the localized title
                        // in policy, which its observer handles.
                        AccountLink(
                            L("隐私政策"),
                            "↗"
                        ) { policy.value = L("隐私政策") }
                        // Like the privacy link, this only stores its localized title in policy.
                        AccountLink(
                            L("使用条款"),
                            "↗",
                        ) { policy.value = L("使用条款") }
                        // Deletion only raises a request flag here. Any confirmation and the
                        // deletion itself happen wherever deleteRequest is observed.
                        AccountLink(
                            L("删除账户与数据"),
                            "↗",
                        ) { deleteRequest.value = true }
                        // Refreshing reloads the user, orders, wallet, line and messages through
                        // loadAccount.
                        AccountLink(L("刷新账户"), "↻") {
                            // Unlike the call inside checkPayment, this loadAccount takes the
                            // coroutine scope as its first argument. It is called straight from
                            // the click handler, without launch.
                            loadAccount(
                                coroutineScope,
                                api,
                                loading,
                                error,
                                user,
                                tab,
                                orders,
                                line,
                                wallet,
                                playEnabled,
                                messages,
                            )
                        }
                        AccountLink(L("退出登录"), "→") {
                            // Sign-out suspends, so it is launched in the screen's scope.
                            coroutineScope.launch {
                                // signOut clears user, so when it finishes this page recomposes
                                // into the guest prompt.
                                signOut(
                                    api, working, user, wallet, orders, messages, line, coroutineScope,
                                    snack,
                                )
                            }
                        }

                        // The version line is fixed text passed through L, so it is localized like
                        // any other key.
                        Text(
                            L("ZALVENO 1.0.0\n你的号码，你的空间。"),
                            Modifier.padding(top = 12.dp, bottom = 16.dp),
                            color = Muted,
                            fontSize = 11.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}
