/*
 * Turns a per-product span function into the index-based form. It looks up the product by index
 * and passes the span scope through unchanged.
 */
package net.zalveno.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Product) -> GridItemSpan,
    private val items: List<Product>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scopeHolder: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(scopeHolder, item)
    }
}
