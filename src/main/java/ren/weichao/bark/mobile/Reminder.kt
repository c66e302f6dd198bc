/*
 * Immutable record of a named reminder, set by month, day and advance.
 */
package ren.weichao.bark.mobile

data class Reminder(
    val id: String,
    val name: String,
    val month: Int,
    val day: Int,
    val advance: Int,
)
