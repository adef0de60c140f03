package com.drasaren.app.presentation.screens.downloads

/**
 * Adapts a per-item `key` lambda to the index-based form used by lazy lists.
 *
 * @property key The per-item `key` lambda.
 * @property items The list whose index is forwarded.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
