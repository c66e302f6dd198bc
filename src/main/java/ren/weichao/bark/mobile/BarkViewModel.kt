/*
 * Keeps the sign-in state and the fetched dashboard data as Compose state. Every server call goes
 * through ApiClient on a single-thread IO dispatcher. Each public action launches a coroutine in
 * viewModelScope. Sign-in and sign-up run their request, read the session again to set
 * authenticated and email, then call refresh. Refresh loads overview stats, messages, devices and
 * reminders into one StateData copy. Failures go into data.error instead of being thrown, and a
 * session check starts as soon as the model is created.
 */
package ren.weichao.bark.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class BarkViewModel : ViewModel() {
    private val api = ApiClient()
    // Requests leave the main thread, where Android forbids them, and still run one at a time as
    // ApiClient's cookies and token are not shared between threads.
    private val io = Dispatchers.IO.limitedParallelism(1)

    /**
     * Read by BarkApp to choose between the sign-in and main screens; only this class writes it.
     */
    var authenticated by mutableStateOf(false); private set
    /**
     * Always replaced with a copy(), never changed in place, so Compose sees a new value and
     * recomposes.
     */
    var data by mutableStateOf(StateData()); private set

    /**
     * A session that is still valid on the server signs the user in without showing the form.
     */
    init { refreshSession() }

    fun refreshSession() = viewModelScope.launch {
        try {
            // The authed flag sets the signed-in state, and a missing actor object gives a null
            // email.
            withContext(io) { api.session() }.let { session ->
                authenticated = session.optBoolean("authed")
                data = data.copy(email = session.optJSONObject("actor")?.optString("email"))
            }
            // refresh launches its own coroutine, so this returns before the data has loaded.
            if (authenticated) refresh()
        } catch (e: Exception) {
            // A failed session check leaves the user signed out
        }
    }

    fun login(email: String, password: String) = runAuth { api.login(email, password) }
    fun register(invite: String, email: String, password: String) = runAuth { api.register(invite, email, password) }
    /**
     * Single entry point for the sign-in form: register picks the request, and invite is ignored
     * when signing in.
     */
    fun login(email: String, password: String, invite: String, register: Boolean) = if (register) register(invite, email, password) else login(email, password)

    /**
     * Sets loading and clears the old error first. On success, refresh later clears loading; on
     * failure, the exception message becomes the error shown under the form.
     */
    private fun runAuth(action: () -> Unit) = viewModelScope.launch {
        data = data.copy(loading = true, error = null)
        try {
            withContext(io) { action() }
            // Read again after the action, so authenticated follows the server's session rather
            // than the action's own result.
            withContext(io) { api.session() }.let { session ->
                authenticated = session.optBoolean("authed")
                data = data.copy(email = session.optJSONObject("actor")?.optString("email"))
            }
            refresh()
        } catch (e: Exception) { data = data.copy(loading = false, error = e.message) }
    }

    fun refresh() = viewModelScope.launch {
        data = data.copy(loading = true)
        try {
            val overview = withContext(io) { api.overview() }
            val today = overview.optJSONObject("today")
            // A missing today object leaves stats null, which hides the stat grid; missing
            // counters read as 0.
            val stats = today?.let { Stats(it.optInt("total"), it.optInt("ok"), it.optInt("partial"), it.optInt("failed")) }
            // All four lists are fetched first and applied in one copy. Any failed fetch keeps
            // every previous list, so screens never mix old and new data.
            data = data.copy(stats = stats, messages = withContext(io) { api.messages() }.parseMessages(), devices = withContext(io) { api.devices() }.parseDevices(), reminders = withContext(io) { api.reminders() }.parseReminders(), loading = false, error = null)
        } catch (e: Exception) { data = data.copy(loading = false, error = e.message) }
    }

    fun addDevice(name: String, url: String) = viewModelScope.launch {
        // A failed add sets only the error and leaves loading alone; a successful one reloads
        // everything so the new device is listed.
        try { withContext(io) { api.addDevice(name, url) }; refresh() } catch (e: Exception) { data = data.copy(error = e.message) }
    }

    /**
     * Logout failures are ignored, so local state is always reset to signed out. The session is
     * read again for a new CSRF token, which the next sign-in needs.
     */
    fun logout() = viewModelScope.launch { runCatching { withContext(io) { api.logout() } }; authenticated = false; data = StateData(); refreshSession() }

    /**
     * Missing fields become empty strings. A non-object entry throws, and the whole refresh fails.
     */
    private fun JSONArray.parseMessages() = (0 until length()).map { index -> getJSONObject(index).let { Message(it.optString("id"), it.optString("sourceName"), it.optString("title"), it.optString("bodyPreview"), it.optString("status")) } }
    private fun JSONArray.parseDevices() = (0 until length()).map { index -> getJSONObject(index).let { Device(it.optString("id"), it.optString("name"), it.optString("kind"), it.optString("barkUrlMasked")) } }
    /**
     * Missing numbers read as 0, so such a reminder matches no calendar month from 1 to 12.
     */
    private fun JSONArray.parseReminders() = (0 until length()).map { index -> getJSONObject(index).let { Reminder(it.optString("id"), it.optString("name"), it.optInt("month"), it.optInt("day"), it.optInt("advanceDays")) } }
}
