/*
 * Grid item that shows one StatCard for the total count of the given Stats, colored with the
 * Accent value.
 */
package ren.weichao.bark.mobile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class OverviewTotalItem(private val stats: Stats) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        StatCard("今日消息", stats.total, Accent)
    }
}
