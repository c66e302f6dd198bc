/*
 * Grid item that shows one StatCard for the partial count of the given Stats, with its own fixed
 * label and color.
 */
package ren.weichao.bark.mobile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class OverviewPartialItem(private val stats: Stats) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        StatCard("部分提交", stats.partial, Color(0xFFC27D26))
    }
}
