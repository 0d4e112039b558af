/*
 * Maps a grid index to its product, then to that product's key.
 */
package net.zalveno.app

internal class GridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Product>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
