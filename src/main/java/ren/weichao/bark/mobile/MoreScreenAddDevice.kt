/*
 * Sends the current name and URL values to the view model as a new device, then sets the add flag
 * to false.
 */
package ren.weichao.bark.mobile

import androidx.compose.runtime.MutableState

private class MoreScreenAddDevice(
    private val vm: BarkViewModel,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val add: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.addDevice(name.value, url.value)
        add.value = false
    }
}
