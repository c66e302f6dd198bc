package ren.weichao.bark.mobile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.HubStub

/** Starts the hub stand-in on the sample data, then MainActivity pointed at it, for each test. */
@RunWith(AndroidJUnit4::class)
abstract class HubTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var hub: HubStub
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun launch() {
        hub = HubStub(File("stubs/sample-data.json"))
        System.setProperty("bark.hub", hub.url)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() {
        scenario.close()
        hub.stop()
    }

    fun node(text: String) = compose.onNodeWithText(text)

    fun data(): StateData {
        lateinit var data: StateData
        scenario.onActivity { data = ViewModelProvider(it)[BarkViewModel::class.java].data }
        return data
    }

    fun signIn(email: String = "lin@example.com", password: String = "hub-secret") {
        node("邮箱").performTextInput(email)
        node("密码").performTextInput(password)
        node("登录").performClick()
    }
}
