/*
 * Writes each string it receives into the shared name state, replacing the value it held before.
 */
package ren.weichao.bark.mobile

import androidx.compose.runtime.MutableState

private class MoreScreenSetName(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
