/*
 * Grid item that shows one StatCard for the failed count of the given Stats, with a fixed label
 * and color.
 */
package ren.weichao.bark.mobile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class OverviewFailedItem(private val stats: Stats) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        StatCard("失败", stats.failed, Color(0xFFC94A43))
    }
}
