/*
 * Checks the sign-in screen the app opens on and the overview a signed-in user sees, with today's
 * counts and messages. Without the UI, it checks the launcher entry, resources and permissions
 * that the manifest declares.
 */
package ren.weichao.bark.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The README's start command: the app as Android starts it, against the sample data. */
class StartTest : HubTest() {
    @Test fun opensOnTheSignInScreen() {
        listOf("Bark", "邮箱", "密码", "登录").forEach { node(it).assertIsDisplayed() }
    }

    @Test fun signedInUserSeesTodaysOverview() {
        signIn()
        node("lin@example.com").assertIsDisplayed()
        // HubStub counts only messages with daysAgo 0. Each number is matched beside its label,
        // since a bare digit could also appear elsewhere on screen.
        listOf("今日消息" to "9", "已提交" to "5", "部分提交" to "1", "失败" to "3").forEach { (label, count) ->
            compose.onNode(hasText(count) and hasAnySibling(hasText(label))).assertIsDisplayed()
        }
        listOf("接口超时", "会议提醒", "快递到了", "支付失败", "部署部分成功", "磁盘告警", "构建通过").forEach { node(it).assertIsDisplayed() }
        compose.onAllNodesWithText("门铃").assertCountEquals(2)
        // The morning briefing is in the history, but it is expected to be left off the overview.
        node("早安简报").assertDoesNotExist()
    }

    @Test fun manifestNamesTheLauncherEntry() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // Resolving the launcher intent within the app's own package proves the manifest declares
        // a MAIN/LAUNCHER activity; a null result fails the !! here.
        val activity = context.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, activity.name)
        assertEquals(R.string.app_name, activity.applicationInfo.labelRes)
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(R.style.Theme_BarkMobile, activity.themeResource)
        assertEquals("Bark", context.getString(R.string.app_name))
        // Every id that R.java names is the resource of that name.
        R::class.java.classes.flatMap { it.fields.toList() }.forEach {
            // Resource names keep dots where R field names have underscores; for example, the
            // style Theme.BarkMobile is the field Theme_BarkMobile.
            assertEquals(it.name, context.resources.getResourceEntryName(it.getInt(null)).replace('.', '_'))
        }
        // requestedPermissions is null when the manifest asks for none.
        val permissions = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.INTERNET in permissions!!)
    }
}
