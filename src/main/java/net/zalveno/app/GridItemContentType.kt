/*
 * Maps a grid index to its product, then asks the per-product function for its content type.
 */
package net.zalveno.app

internal class GridItemContentType(
    private val contentType: (Product) -> Any,
    private val items: List<Product>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return contentType(item)
    }
}
