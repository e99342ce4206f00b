/*
 * Drives the feedback form and the feedback list against TestSupport.server. The form is checked
 * field by field before anything is sent, and a valid entry reaches the server and empties the
 * form. The list is first opened signed out, then empty, then after two entries are sent through
 * ApiClient and the server's stored record of one is edited to carry a status and a reply.
 */
package com.evtefen.cord

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(CordTestRunner::class)
class FeedbackActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun feedbackIsCheckedThenSubmittedAndTheFormCleared() {
        val phone = TestSupport.signIn(app).phone
        val activity = launch<FeedbackActivity>()
        val submit = activity.findViewById<View>(R.id.btnSubmit)
        // Each case breaks exactly one limit while the other fields stay valid, so the toast names
        // that limit alone: title 2 to 100 characters, content 10 to 2000, contact up to 100.
        for ((input, message) in listOf(
            listOf("a", "识别结果不准确的问题", "") to "标题至少需要2个字符",
            listOf("a".repeat(101), "识别结果不准确的问题", "") to "标题不能超过100个字符",
            listOf("识别问题", "太短了", "") to "内容至少需要10个字符",
            listOf("识别问题", "长".repeat(2001), "") to "内容不能超过2000个字符",
            listOf("识别问题", "识别结果不准确的问题", "1".repeat(101)) to "联系方式不能超过100个字符"
        )) {
            fill(activity, input)
            submit.performClick()
            assertEquals(message, toast())
            // The button's dimming follows only title and content. In the first four cases one of
            // them is invalid, so alpha is 0.5. In the last case both are valid, so alpha is 1
            // even though the 101-character contact is refused.
            assertEquals(if (input[2].isEmpty()) 0.5f else 1f, submit.alpha) // the contact is not part of the hint
        }

        // The padded title reaches the server as "识别问题", so it is trimmed before sending. The
        // counter counts the content's characters: ten before the comma, plus the comma and three
        // after it, gives 14/2000.
        fill(activity, listOf(" 识别问题 ", "识别结果不准确的问题，请看看", "me@mail.example"))
        assertEquals("14/2000", text(activity, R.id.tvContentCount))
        submit.performClick()
        TestSupport.waitUntil { toast() == "反馈提交成功" }
        assertEquals("", listOf(R.id.etTitle, R.id.etContent, R.id.etContact).joinToString("") { text(activity, it) })
        assertFalse(submit.isEnabled)
        // single() fails unless exactly one record exists, which proves the five refused attempts
        // above sent nothing.
        val sent = TestSupport.server.feedback(phone).single()
        assertEquals(listOf("识别问题", "识别结果不准确的问题，请看看", "me@mail.example"), listOf(sent["title"], sent["content"], sent["contact_info"]))

        activity.findViewById<View>(R.id.tvViewFeedback).performClick()
        assertEquals(FeedbackListActivity::class.java.name, opened(activity))
    }

    @Test
    fun listShowsEachFeedbackWithItsStatusAndReply() {
        val signedOut = launch<FeedbackListActivity>()
        assertEquals("请先登录", toast())
        assertTrue(signedOut.isFinishing)

        val phone = TestSupport.signIn(app).phone
        val empty = launch<FeedbackListActivity>()
        TestSupport.waitUntil { empty.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

        runBlocking {
            ApiClient.submitFeedback("第一条反馈", "第一条反馈的详细内容").getOrThrow()
            ApiClient.submitFeedback("第二条反馈", "第二条反馈的详细内容").getOrThrow()
        }
        // Edits the server's stored record directly. The screen shows this record as "第一条反馈",
        // listed second, so the list puts the newer entry first. Status 2 is shown as "已解决" with
        // its reply visible; the other entry has no reply, so its reply text is empty and its
        // reply layout is hidden.
        TestSupport.server.feedback(phone).last().apply { put("status", 2); put("reply", "已在新版本修复") }
        val activity = launch<FeedbackListActivity>()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.visibility == View.VISIBLE && list.childCount == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(listOf(listOf("第二条反馈", "待处理", "", "false"), listOf("第一条反馈", "已解决", "已在新版本修复", "true")), (0 until 2).map { i ->
            val item = list.getChildAt(i)
            listOf(R.id.tvTitle, R.id.tvStatus, R.id.tvReply).map { item.findViewById<TextView>(it).text.toString() } +
                (item.findViewById<View>(R.id.layoutReply).visibility == View.VISIBLE).toString()
        })
    }

    /**
     * zip stops at the shorter list, so an input with fewer than three values leaves the remaining
     * fields untouched.
     */
    private fun fill(activity: FeedbackActivity, input: List<String>) =
        listOf(R.id.etTitle, R.id.etContent, R.id.etContact).zip(input).forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }
}
