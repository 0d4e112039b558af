/*
 * Looks up the JSON item at a list index and returns whatever the content-type function yields for
 * it.
 */
package net.zalveno.app

import org.json.JSONObject

internal class ListItemContentType2(
    private val contentType: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return contentType(item)
    }
}
