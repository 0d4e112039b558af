/*
 * Ignores the given JSON item and always returns null as the key.
 */
package net.zalveno.app

import org.json.JSONObject

internal object NullItemKey2 : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? {
        return null
    }
}
