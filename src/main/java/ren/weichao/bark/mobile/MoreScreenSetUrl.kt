/*
 * Writes each string it receives into the shared URL state, replacing its previous value.
 */
package ren.weichao.bark.mobile

import androidx.compose.runtime.MutableState

private class MoreScreenSetUrl(
    private val url: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        url.value = value
    }
}
