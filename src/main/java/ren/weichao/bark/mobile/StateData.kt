/*
 * Immutable state snapshot; every field has a default, so StateData() is empty, not loading,
 * without error.
 */
package ren.weichao.bark.mobile

data class StateData(
    val email: String? = null,
    val stats: Stats? = null,
    val messages: List<Message> = emptyList(),
    val devices: List<Device> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
