/*
 * Holds the app's language and the translation tables that L reads. initialize must run before
 * texts are translated or the choice is stored. Until then prefs is null, the setter only changes
 * memory, and text returns keys unchanged.
 */
package net.zalveno.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * The chosen language ("zh-CN", "zh-TW" or "en"), kept in SharedPreferences. Reading it from a
 * composition subscribes that composition, so a change redraws every L() text. zh-CN texts are the
 * keys themselves; the other languages come from assets/i18n/<code>.json.
 */
object LocaleState {
    private val current = mutableStateOf("zh-CN")
    private var prefs: SharedPreferences? = null
    private val tables = mutableMapOf<String, Map<String, String>>()

    var language: String
        get() = current.value
        set(value) {
            current.value = value
            prefs?.edit()?.putString("language", value)?.apply()
        }

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("locale", Context.MODE_PRIVATE)
        for (code in listOf("zh-TW", "en")) {
            // A missing or malformed asset throws here and aborts initialize.
            val table = context.assets.open("i18n/$code.json").use { JSONObject(it.reader().readText()) }
            tables[code] = table.keys().asSequence().associateWith { table.getString(it) }
        }
        // The stored language is read after the tables are filled, so the redraw it triggers
        // already finds translations.
        current.value = prefs!!.getString("language", "zh-CN")!!
    }

    /**
     * Always false for zh-CN, which has no table.
     */
    fun contains(key: String) = tables[language]?.containsKey(key) == true

    // A key without a translation is shown as it is; {0}, {1}… take the arguments in order.
    fun text(key: String, vararg args: Any?): String =
        args.foldIndexed(tables[language]?.get(key) ?: key) { i, text, arg -> text.replace("{$i}", arg.toString()) }
}
