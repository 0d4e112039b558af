/*
 * Robolectric tests that call the app's suspend loaders and actions directly with runBlocking and
 * plain MutableStates, then check both the states they leave behind and the BackendStub's records.
 * Toasts go to an Unconfined scope and run at once up to their suspension, so the snackbar text
 * can be read right after the call returns. Each test starts with LocaleState initialized and ends
 * by letting the main looper apply pending state writes.
 */
package net.zalveno.app

import android.content.Context
import android.os.Looper
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The loaders and actions the screen calls, with plain states, against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @get:Rule val backend = Backend()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = Api(context)
    // Toasts launch here and stay suspended in showSnackbar, which leaves their text readable.
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val snack = SnackbarHostState()
    private val loading = mutableStateOf(false)
    private val error = mutableStateOf("")
    private val user = mutableStateOf<JSONObject?>(null)
    private val tab = mutableStateOf(0)
    private val orders = mutableStateOf(emptyList<JSONObject>())
    private val messages = mutableStateOf(emptyList<JSONObject>())
    private val wallet = mutableStateOf<JSONObject?>(null)
    private val line = mutableStateOf<JSONObject?>(null)
    private val playEnabled = mutableStateOf(false)

    /**
     * Expected texts such as the expired-session message depend on the language being initialized
     * first.
     */
    @Before fun language() = LocaleState.initialize(context)

    // The state writes above ask Compose's snapshot manager (when an earlier test started it) to
    // apply them on the main looper; a request the looper drops at the test's end would stall every
    // later Compose test in this JVM, so let it run.
    @After fun applyWrites() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Nothing collects the host, so the first toast stays current, and any later one waits behind
     * it inside showSnackbar.
     */
    private fun toastText() = snack.currentSnackbarData?.visuals?.message

    /**
     * lastSync gets a fresh state on every call; the other states are the class's shared ones.
     */
    private fun catalog(products: androidx.compose.runtime.MutableState<List<Product>>, cached: androidx.compose.runtime.MutableState<Boolean>) =
        runBlocking { loadCatalog(api, context, loading, error, products, cached, mutableStateOf(""), user, orders, messages, wallet, line) }

    @Test
    fun catalogLoadsAndFallsBackToItsCacheWhenTheServerIsDown() {
        val products = mutableStateOf(emptyList<Product>())
        val cached = mutableStateOf(true)
        catalog(products, cached)
        // The server sends ten products. The fourth equals Product(4, "claude", 2.8, 20) by
        // Product's equals, and cached turns false after a fresh load.
        assertEquals(10, products.value.size)
        assertEquals(Product(4, "claude", 2.8, 20), products.value[3])
        assertFalse(cached.value)
        assertEquals("", error.value)

        // With the stub stopped the load fails. The loader then returns the saved copy, leaving
        // the same list, cached set to true, a non-empty error and loading cleared.
        backend.stub.stop()
        val again = mutableStateOf(emptyList<Product>())
        catalog(again, cached)
        assertEquals(products.value, again.value)
        assertTrue(cached.value)
        assertTrue(error.value.isNotEmpty())
        assertFalse(loading.value)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        backend.stub.seedUser("ann@zalveno.test", "secret123", 10.0)
        val working = mutableStateOf(false)
        val dialog = mutableStateOf(true)
        runBlocking {
            ZalvenoLogin(api, false, "ann@zalveno.test", "wrong", false, working, user, dialog, tab, scope, loading, error, orders, line,
                wallet, playEnabled, messages, snack)
        }
        // The server's message is toasted unchanged, no user is set, the dialog stays open and
        // working is reset.
        assertEquals("Wrong email or password.", toastText())
        assertNull(user.value)
        assertTrue(dialog.value)
        assertFalse(working.value)
    }

    @Test
    fun expiredSessionAnswers401AndClearsTheAccount() {
        backend.stub.seedUser("ann@zalveno.test", "secret123", 10.0)
        // Logging in stores a session token, and the states are then filled as if the user were
        // signed in on the account tab.
        runBlocking { api.login("ann@zalveno.test", "secret123") }
        user.value = JSONObject().put("id", 1)
        orders.value = listOf(JSONObject().put("id", 1))
        messages.value = listOf(JSONObject().put("id", 1))
        wallet.value = JSONObject().put("balance", 10.0)
        line.value = orders.value[0]
        tab.value = 3
        backend.stub.expireSessions()
        // With the session expired the call is rejected, so loadAccount clears every account
        // state, sets the expired message and removes the saved token from the session
        // preferences.
        runBlocking { loadAccount(api, loading, error, user, tab, orders, line, wallet, playEnabled, messages) }
        assertNull(user.value)
        assertEquals(emptyList<JSONObject>(), orders.value)
        assertEquals(emptyList<JSONObject>(), messages.value)
        assertNull(wallet.value)
        assertNull(line.value)
        assertEquals("登录已过期，请重新登录。", error.value)
        assertNull(context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", null))
        assertFalse(loading.value)
    }

    @Test
    fun purchaseBeyondTheBalanceIsRefused() {
        // A balance of 1.00 can't pay 2.80. The server's message is toasted with a fixed hint
        // appended after a full-width semicolon.
        backend.stub.seedUser("ann@zalveno.test", "secret123", 1.0)
        runBlocking { api.login("ann@zalveno.test", "secret123") }
        val claude = Product(4, "claude", 2.8, 20)
        val selected = mutableStateOf<Product?>(claude)
        val working = mutableStateOf(false)
        runBlocking {
            purchaseProduct(api, claude, "req-1", working, selected, tab, scope, loading, error, user, orders, line, wallet, playEnabled,
                messages, snack)
        }
        assertEquals("Insufficient balance.；请查看订单后再操作。", toastText())
        // The failure leaves the sheet open on its product and the tab on the catalog.
        assertEquals(claude, selected.value)
        assertEquals(0, tab.value)
        assertFalse(working.value)
        assertEquals(1.0, backend.stub.balance("ann@zalveno.test"), 0.0)
        // The orders call returns an items array, and its zero length confirms that no order was
        // created.
        assertEquals(0, runBlocking { api.call("orders") }.getJSONArray("items").length())
    }
}
