package ren.weichao.bark.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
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
        node("今天的中枢").assertIsDisplayed()
        node("lin@example.com").assertIsDisplayed()
    }

    @Test fun manifestNamesTheLauncherEntry() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val activity = context.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, activity.name)
        assertEquals(R.string.app_name, activity.applicationInfo.labelRes)
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(R.style.Theme_BarkMobile, activity.themeResource)
        assertEquals("Bark", context.getString(R.string.app_name))
        val permissions = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.INTERNET in permissions!!)
    }
}
