/*
 * Checks the personal-information list and its detail screen. For each kind of collected data, the
 * detail screen shows what it holds, why it is used, and how often it was used in each scenario.
 * The first test signs in by password so that a phone usage is recorded. The second relies on the
 * process lifecycle to record device usages when the app comes to the foreground. details clicks
 * the six rows to collect their intents, and scenarioRows reads back the rows the detail screen
 * lists.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(CordTestRunner::class)
class PersonalInfoActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyRowOpensItsDetailAndPasswordSignInIsCountedForThePhone() {
        val phone = TestSupport.signIn(app).phone
        // Sets a password, with no old one, so the account can then sign in by phone and password.
        runBlocking { ApiClient.changePassword(null, "abc123").getOrThrow() }
        // Clears the session so the login screen starts signed out.
        TokenManager.clear()
        val login = launch<LoginActivity>()
        // Switches the login screen to its phone-and-password form; the agreement box is ticked
        // before submitting.
        login.findViewById<View>(R.id.btnOtherPhoneLogin).performClick()
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        login.findViewById<EditText>(R.id.etAccount).setText(phone)
        login.findViewById<EditText>(R.id.etPassword).setText("abc123")
        login.findViewById<View>(R.id.btnAccountLogin).performClick()
        // The login and the usage record both complete off the main thread, so the test waits for
        // both.
        TestSupport.waitUntil { TokenManager.isLoggedIn() && scenarios("phone").isNotEmpty() }

        val rows = details(launch<PersonalInfoActivity>())
        assertEquals(listOf(
            "phone" to "手机号收集情况", "avatar" to "头像收集情况", "name" to "名字收集情况",
            "device_model" to "设备型号收集情况", "device_os" to "操作系统版本收集情况", "vip_info" to "会员信息收集情况"
        ), rows.map { it.getStringExtra("info_type") to it.getStringExtra("info_title") })
        val detail = launch<InfoCollectActivity>(rows[0])
        // One password sign-in gives a single account-login row counted once.
        TestSupport.waitUntil { scenarioRows(detail) == listOf("账号登录" to "1次") }
        // The content shows the phone number masked, not in full.
        assertEquals(listOf("手机号收集情况", masked(phone), "用于账号注册、登录和身份验证"), listOf(R.id.tvTitle, R.id.tvContent, R.id.tvPurpose).map { text(detail, it) })
    }

    @Test
    fun detailShowsTheUsagesTheAppLoggedOnForegroundForTheChosenRange() {
        TestSupport.signIn(app)
        // as at process start: androidx.startup's provider hooks ProcessLifecycleOwner to the activities
        app.contentResolver.acquireContentProviderClient("com.evtefen.cord.androidx-startup")?.close()
        val list = launch<PersonalInfoActivity>()
        // the Applications of this JVM's earlier tests still observe the process lifecycle: one count or more
        TestSupport.waitUntil { scenarios("device_os").isNotEmpty() && scenarios("device_model").isNotEmpty() }
        // single() demands exactly one scenario for the device model. Its count may be more than
        // one, so the expected label below reuses the count read here.
        val (scenario, count) = scenarios("device_model").single()
        assertEquals("应用性能优化", scenario)

        // Index 3 is the device-model row, in the order details clicks the rows.
        val detail = launch<InfoCollectActivity>(details(list)[3])
        TestSupport.waitUntil { scenarioRows(detail) == listOf(scenario to "${count}次") }
        assertEquals(Build.MODEL to "用于优化产品体验和故障排查", text(detail, R.id.tvContent) to text(detail, R.id.tvPurpose))

        detail.findViewById<View>(R.id.layoutTimeRange).performClick()
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("近一周", "近一月", "近三月", "近半年", "近一年"), picker.items.map { it.toString() })
        // Emptying the list first means the wait below proves the screen rebuilt it for the newly
        // chosen range.
        detail.findViewById<LinearLayout>(R.id.layoutScenarioList).removeAllViews()
        picker.clickOnItem(0)
        assertEquals("近一周", text(detail, R.id.tvTimeRange))
        TestSupport.waitUntil { scenarioRows(detail) == listOf(scenario to "${count}次") }
    }

    /** The intents the six rows of the list start, in order. */
    private fun details(list: PersonalInfoActivity): List<Intent> =
        listOf(R.id.itemPhone, R.id.itemAvatar, R.id.itemName, R.id.itemDeviceModel, R.id.itemDeviceOs, R.id.itemVipInfo).map {
            // Each click queues one start, and nextStartedActivity takes it off, so the result
            // follows the click order.
            list.findViewById<View>(it).performClick()
            shadowOf(list).nextStartedActivity.also { next -> assertEquals(InfoCollectActivity::class.java.name, next.component?.className) }
        }

    private fun scenarioRows(activity: InfoCollectActivity): List<Pair<String, String>> {
        val layout = activity.findViewById<LinearLayout>(R.id.layoutScenarioList)
        // Each child of the list is one scenario row, read as its name text and its count text.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tvScenarioName).text.toString() to it.findViewById<TextView>(R.id.tvScenarioCount).text.toString()
        }
    }
}
