/*
 * Flips the shared add flag on each call, so two calls restore it.
 */
package ren.weichao.bark.mobile

import androidx.compose.runtime.MutableState

private class MoreScreenToggleAdd(
    private val add: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        add.value = !add.value
    }
}
