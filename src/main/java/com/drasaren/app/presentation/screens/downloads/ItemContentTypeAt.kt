package com.drasaren.app.presentation.screens.downloads

/**
 * Adapts a per-item `contentType` lambda to the index-based form used by lazy lists.
 *
 * @property contentType The per-item `contentType` lambda.
 * @property items The list whose index is forwarded.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null result means the item gets no content type. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
