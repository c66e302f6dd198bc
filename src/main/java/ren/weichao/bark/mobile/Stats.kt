/*
 * Immutable counts grouped as total, ok, partial and failed.
 */
package ren.weichao.bark.mobile

data class Stats(
    val total: Int,
    val ok: Int,
    val partial: Int,
    val failed: Int,
)
