/*
 * Checks how WXEntryActivity.onResp routes WeChat's two kinds of answers. A SendAuth.Resp for a
 * login is stored in RussellWXEventHandler.authResult as a Right holding the SendAuthResp with
 * WeChat's code. A SendMessageToWX.Resp for a share goes to the ShareListener registered with
 * ShareCallbackManager, and its error code chooses success, cancel or error. The activity finishes
 * after every answer. authResult is shared across tests, so it is cleared after each one.
 */
package com.liulishuo.sprout.wxapi

import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.wechat.RussellWXEventHandler
import com.liulishuo.russell.wechat.SendAuthResp
import com.liulishuo.share.util.ShareCallbackManager
import com.liulishuo.share.util.ShareListener
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The screen WeChat calls back after a login or a share: it hands the answer to the waiting login
 * flow or share listener and closes.
 */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {

    @After
    fun clearPendingLogin() {
        // A login answer left here would be seen by any later test that reads authResult.
        RussellWXEventHandler.authResult.value = null
    }

    @Test
    fun aLoginAnswerReachesTheWechatSignInAndTheScreenCloses() {
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()

        // A successful login answer built the way WeChat delivers one; the code is the value the
        // check below looks for.
        activity.onResp(SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            code = "wx-code-1"
            state = "sprout_wx_login"
            url = ""
            lang = "zh_CN"
        })

        val result = RussellWXEventHandler.authResult.value
        // Right is the success side of the stored result; its value holds the response with
        // WeChat's code.
        assertTrue("login answer recorded: $result", result is Right<*>)
        assertEquals("wx-code-1", ((result as Right<*>).value as SendAuthResp).code)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareAnswersReachTheWaitingListener() {
        val heard = mutableListOf<String>()
        val listener = object : ShareListener {
            override fun onShareSuccess(channel: Int) { heard += "success" }
            override fun onShareCancel(channel: Int) { heard += "cancel" }
            override fun onShareError(channel: Int, e: Exception?) { heard += "error" }
        }

        // Each code gets a fresh activity, and the listener is registered again before each
        // answer. The last check in this test shows that an answer arriving with no new
        // registration reaches nobody.
        listOf(BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED)
            .forEach { code ->
                ShareCallbackManager.register(listener)
                val activity = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
                activity.onResp(SendMessageToWX.Resp().apply { errCode = code })
                // Lets any work the activity posted to the main looper run before the listener and
                // finishing are checked.
                ShadowLooper.idleMainLooper()
                assertTrue(activity.isFinishing)
            }

        // The answers arrive in the order given: ERR_OK gives success, ERR_USER_CANCEL gives
        // cancel and ERR_SENT_FAILED gives error.
        assertEquals(listOf("success", "cancel", "error"), heard)
        // Without a waiting share, an answer is dropped.
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
            .onResp(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        ShadowLooper.idleMainLooper()
        // Still three calls: the fourth answer was not delivered.
        assertEquals(3, heard.size)
    }
}
