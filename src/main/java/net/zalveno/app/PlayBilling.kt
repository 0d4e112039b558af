/*
 * Wraps a Play BillingClient for four one-time credit products: it connects, loads their details
 * and prices, launches purchase flows and reports purchases back. The owner sets the purchased,
 * productsChanged and message callbacks and calls start before anything else, and query, launch
 * and restore each check isReady first. Product details from query are kept in details, and launch
 * looks products up there, so a product can be bought only after a successful query. Live purchase
 * updates and restore both pass through handle, which forwards only completed purchases.
 */
package net.zalveno.app

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.security.MessageDigest

class PlayBilling(private val activity: Activity) : PurchasesUpdatedListener {
    /**
     * Fixed ids queried as in-app products; prices reported to productsChanged are keyed by these
     * ids.
     */
    private val ids = listOf("zalveno_credit_5", "zalveno_credit_10", "zalveno_credit_25", "zalveno_credit_50")
    /**
     * A linked map, so the price map keeps the order of Play's response.
     */
    private val details = linkedMapOf<String, ProductDetails>()
    /**
     * Blocks a second startConnection while one is pending; both listener methods reset it.
     */
    private var connecting = false
    /**
     * Pending purchases are allowed for one-time products, and the client reconnects by itself
     * after a disconnect.
     */
    private val client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    var purchased: (Purchase) -> Unit = {}
    var productsChanged: (Map<String, String>) -> Unit = {}
    var message: (String) -> Unit = {}

    fun start() {
        // When already connected, refreshes prices and owned purchases instead of reconnecting.
        if (client.isReady) return query().also { restore() }
        if (connecting) return
        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connecting = false
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    query(); restore()
                } else message(L("Google Play 暂时不可用，请通过 Play 商店安装应用后重试。"))
            }

            override fun onBillingServiceDisconnected() {
                connecting = false
                // Empties the price map, so the purchase sheet shows no stale options.
                productsChanged(emptyMap())
            }
        })
    }

    fun query() {
        if (!client.isReady) return
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }).build()
        client.queryProductDetailsAsync(params) { result, response ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The cache is replaced as a whole on success, so a product Play does not return
                // drops out of both details and prices.
                details.clear()
                response.productDetailsList.forEach { details[it.productId] = it }
                productsChanged(details.mapValues { (_, value) ->
                    value.oneTimePurchaseOfferDetailsList?.firstOrNull()?.formattedPrice
                        ?: value.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
                })
            } else message(L("内购商品暂未连接，请稍后重试。"))
        }
    }

    fun launch(id: String, uid: String) {
        if (!client.isReady) { start(); message(L("Google Play 正在连接，请稍后重试。")); return }
        // An unknown id triggers a fresh query and a message, without launching.
        val product = details[id] ?: return query().also { message(L("此充值档位暂未开放。")) }
        val offer = product.oneTimePurchaseOfferDetailsList?.firstOrNull()
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).apply {
            offer?.offerToken?.takeIf(String::isNotBlank)?.let { setOfferToken(it) }
        }.build()
        // Lowercase hex SHA-256 of the user id, always 64 characters, sent as the account id in
        // place of the raw id.
        val obfuscated = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray()).joinToString("") { "%02x".format(it) }
        val flow = BillingFlowParams.newBuilder().setObfuscatedAccountId(obfuscated).setProductDetailsParamsList(listOf(productParams)).build()
        // Only the launch result is checked here; the outcome arrives later in onPurchasesUpdated.
        if (client.launchBillingFlow(activity, flow).responseCode != BillingClient.BillingResponseCode.OK) message(L("付款页面暂时无法打开，请重试。"))
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach(::handle)
            BillingClient.BillingResponseCode.USER_CANCELED -> message(L("已取消付款，余额未改变。"))
            // An owned item is read again through restore, which delivers the purchase that has
            // not been credited yet.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> message(L("付款暂未完成，请稍后恢复未完成订单。"))
        }
    }

    private fun handle(p: Purchase) {
        // Pending purchases only get a message; a later update or restore delivers them once they
        // are purchased.
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED) purchased(p)
        else message(L("付款仍在处理中，Google 确认后才会到账。"))
    }

    fun restore() {
        if (!client.isReady) return
        // Every owned in-app purchase goes through handle on each call, so one purchase can be
        // reported many times; the caller removes duplicates by token.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) purchases.forEach(::handle)
        }
    }

    fun close() = client.endConnection()
}
