/*
 * Each test gets a fresh HubStub and app from HubTest and drives the account forms by their
 * visible labels. The tests check that the hub's error text reaches the screen, and they check
 * sign-out both with the hub running and after it has stopped.
 */
package ren.weichao.bark.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Signing in, registering and signing out against the hub stand-in. */
class AccountTest : HubTest() {
    @Test fun signInShowsTheHubsErrorThenOpensTheOverview() {
        node("邮箱").performTextInput("lin@example.com")
        // With only the email filled in, the button stays disabled. The wrong password is then
        // sent, and HubStub answers 401 with the message asserted next.
        node("登录").assertIsNotEnabled()
        node("密码").performTextInput("wrong")
        node("登录").performClick()
        node("邮箱或密码错误").assertIsDisplayed()
        // performTextReplacement swaps the whole field, where performTextInput would append to the
        // wrong password.
        node("密码").performTextReplacement("hub-secret")
        node("登录").performClick()
        node("今天的中枢").assertIsDisplayed()
        node("lin@example.com").assertIsDisplayed()
    }

    @Test fun registerNeedsAValidInvite() {
        node("注册新账号").performClick()
        node("邮箱").performTextInput("new@example.com")
        node("密码").performTextInput("new-secret")
        node("注册").assertIsNotEnabled()
        node("邀请码").performTextInput("NO-SUCH-CODE")
        node("注册").performClick()
        node("邀请码无效或已被使用").assertIsDisplayed()
        // HubStub removes an invite once it is used, so each code registers only one account.
        node("邀请码").performTextReplacement("WELCOME-2026")
        node("注册").performClick()
        node("new@example.com").assertIsDisplayed()
    }

    @Test fun signOutClearsTheStateAndAllowsSigningInAgain() {
        signIn()
        node("更多").performClick()
        node("退出登录").performClick()
        node("登录").assertIsDisplayed()
        // Sign-out must reset the model to a default StateData, not only change the screen.
        assertEquals(StateData(), data())
        signIn()
        node("今天的中枢").assertIsDisplayed()
    }

    @Test fun signOutEndsSignedOutWhenTheHubIsGone() {
        signIn()
        node("更多").performClick()
        hub.stop()
        node("退出登录").performClick()
        node("登录").assertIsDisplayed()
    }

    @Test fun anEmptyErrorBodyFallsBackToTheStatus() {
        // Dispatchers.IO keeps the call off the main looper, where HubTest's proxy selector
        // throws. HubStub answers an unknown path with 404 and an empty body.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking(Dispatchers.IO) { ApiClient().request("/api/unknown") } }
        assertEquals("请求失败（404）", error.message)
    }
}
