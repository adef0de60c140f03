/*
 * Returns null for every item, so all rows share one content type.
 */
package com.drasaren.app.presentation.screens.downloads

internal val NullItemType: (Any?) -> Nothing? = { null }
