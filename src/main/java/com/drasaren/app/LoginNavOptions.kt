/*
 * Navigation options that pop the back stack to destination id 0, inclusive.
 */
package com.drasaren.app

import androidx.navigation.NavOptionsBuilder

internal object LoginNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(0, PopUpToInclusive)
    }
}
