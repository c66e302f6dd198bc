/*
 * Each test signs in first, then opens one tab and checks what it renders from the sample data.
 * The tests cover calendar paging across a year end, the full message history, masked device
 * addresses, and a failed device save.
 */
package ren.weichao.bark.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Before
import org.junit.Test

/** The signed-in screens on the sample data of the hub stand-in. */
class ScreensTest : HubTest() {
    /**
     * JUnit runs HubTest's launch before this, so the activity and hub exist when signing in.
     */
    @Before fun signedIn() = signIn()

    @Test fun calendarStepsMonthsAcrossTheYear() {
        node("日历").performClick()
        val now = Calendar.getInstance()
        node(SimpleDateFormat("yyyy 年 M 月", Locale.CHINA).format(now.time)).assertIsDisplayed()
        // Calendar.MONTH counts from 0, so in March (2) ten clicks land on January of the next
        // year.
        repeat(12 - now.get(Calendar.MONTH)) { node(">").performClick() }
        node("${now.get(Calendar.YEAR) + 1} 年 1 月").assertIsDisplayed()
        node("1 月 12 日 · 妈妈生日").assertIsDisplayed()
        node("1 月 28 日 · 结婚纪念日").assertIsDisplayed()
        node("<").performClick()
        node("${now.get(Calendar.YEAR)} 年 12 月").assertIsDisplayed()
        node("这个月还没有提醒").assertIsDisplayed()
        node("年会 · 每年 11/11 · 提前 1 天").assertIsDisplayed()
        node("域名续费 · 每年 10/3 · 提前 10 天").assertDoesNotExist()
    }

    @Test fun historyListsEveryMessage() {
        node("历史").performClick()
        // The morning briefing appears here, although StartTest expects it to be absent from the
        // overview.
        listOf("接口超时", "早安简报", "证书将过期", "备份完成").forEach { node(it).assertIsDisplayed() }
    }

    @Test fun addedDeviceShowsMasked() {
        node("更多").performClick()
        // HubStub's mask keeps the URL up to the first '/' after the scheme, plus three
        // characters, so the key Qw3rTy7 shows as Qw3 followed by four asterisks.
        node("BARK · https://push.example/Xk9****").assertIsDisplayed()
        node("+").performClick()
        node("名称").performTextInput("书房平板")
        // Save stays disabled until both name and address are filled in.
        node("保存").assertIsNotEnabled()
        node("地址").performTextInput("https://push.example/Qw3rTy7")
        node("保存").performClick()
        node("书房平板").assertIsDisplayed()
        node("BARK · https://push.example/Qw3****").assertIsDisplayed()
        node("+").performClick()
        node("名称").assertIsDisplayed()
        // A second tap on + closes the form again.
        node("+").performClick()
        node("名称").assertDoesNotExist()
    }

    @Test fun failedSaveKeepsTheListsAndShowsTheErrorOnTheOverview() {
        node("更多").performClick()
        hub.stop()
        node("+").performClick()
        node("名称").performTextInput("书房平板")
        node("地址").performTextInput("https://push.example/Qw3rTy7")
        node("保存").performClick()
        // With the hub stopped the save fails. The overview must still list its earlier messages
        // and show the error the model recorded.
        node("总览").performClick()
        node("接口超时").assertIsDisplayed()
        node(data().error!!).assertIsDisplayed()
    }
}
