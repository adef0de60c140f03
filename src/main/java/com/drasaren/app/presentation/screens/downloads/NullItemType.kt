package com.drasaren.app.presentation.screens.downloads

/**
 * Returns null for every item, so all rows share one content type.
 */
private val NullItemType: (Any?) -> Nothing? = { null }
