/*
 * Resolves localized text through LocaleState, and gives a few service names fixed spellings
 * before lookup.
 */
package net.zalveno.app

fun L(key: String, vararg args: Any?): String = LocaleState.text(key, *args)

fun ServiceName(name: String): String {
    val clean = name.trim()
    return when (clean.lowercase()) {
        "whatsapp" -> "WhatsApp"
        "apple_id" -> "Apple ID"
        "tik tok" -> "TikTok"
        else -> if (LocaleState.contains(clean)) L(clean) else clean
    }
}
