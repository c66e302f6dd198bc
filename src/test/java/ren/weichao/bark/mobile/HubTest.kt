/*
 * Before each test it starts a HubStub on a free port, sets the bark.hub system property to its
 * address, installs a proxy selector, launches MainActivity and keeps that activity's
 * BarkViewModel. Tests then work through node, which waits until the model has no running child
 * coroutines, and through signIn. close shuts the activity before stopping the hub.
 */
package ren.weichao.bark.mobile

import android.os.Looper
import android.os.NetworkOnMainThreadException
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.HubStub

/**
 * Starts the hub stand-in on the sample data, then MainActivity pointed at it, for each test. As on
 * a device, a connection opened on the main thread throws.
 */
@RunWith(AndroidJUnit4::class)
abstract class HubTest {
    /**
     * The rule is empty because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var hub: HubStub
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: BarkViewModel

    @Before fun launch() {
        hub = HubStub(File("stubs/sample-data.json"))
        // The property is set before launch, so it is in place when the activity starts.
        System.setProperty("bark.hub", hub.url)
        ProxySelector.setDefault(object : ProxySelector() {
            // Returning NO_PROXY off the main thread keeps every connection direct.
            override fun select(uri: URI): List<Proxy> = if (Looper.getMainLooper().isCurrentThread) throw NetworkOnMainThreadException() else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, failure: IOException) {}
        })
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // With the activity as owner, the provider returns the instance held in that activity's
        // store, creating one if none is there.
        scenario.onActivity { model = ViewModelProvider(it)[BarkViewModel::class.java] }
    }

    @After fun close() {
        scenario.close()
        hub.stop()
    }

    /** Waits for the view model's requests, then finds the node. */
    fun node(text: String) = compose.apply { waitUntil(5_000) { waitForIdle(); model.viewModelScope.coroutineContext.job.children.none() } }.onNodeWithText(text)

    fun data() = model.data

    /**
     * The defaults are the account the tests expect in the sample data. The call doesn't wait for
     * the answer; the next node call does.
     */
    fun signIn(email: String = "lin@example.com", password: String = "hub-secret") {
        node("邮箱").performTextInput(email)
        node("密码").performTextInput(password)
        node("登录").performClick()
    }
}
