/*
 * Grid item that shows one StatCard for the ok count of the given Stats, with its own fixed label
 * and color.
 */
package ren.weichao.bark.mobile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class OverviewOkItem(private val stats: Stats) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        StatCard("已提交", stats.ok, Color(0xFF356DB4))
    }
}
