/*
 * Callback that forwards each no-argument call to the view model's logout.
 */
package ren.weichao.bark.mobile

private class MoreScreenLogout(private val vm: BarkViewModel) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
