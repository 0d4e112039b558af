/*
 * Takes the JSON item at a list index and returns the key the given function computes for it.
 */
package net.zalveno.app

import org.json.JSONObject

internal class ListItemKey(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
