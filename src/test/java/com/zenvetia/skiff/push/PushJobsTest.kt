/*
 * Checks push handling through MobPush: on opening, MainActivity's study tab registers the
 * device's registration id with the backend and restarts push, and an opened notification carrying
 * pushData starts the live player with the token inside it. It also checks that listeners
 * registered through PushHelper hear about opened notifications. open delivers an
 * opened-notification event, runs any main-thread work that is due, and takes the next started
 * activity from the application shadow.
 */
package com.zenvetia.skiff.push

import android.content.Intent
import app.model.MapHolder
import app.push.PushHelper
import app.push.PushListener
import app.screen.KvStorage
import com.google.gson.Gson
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushNotifyMessage
import com.zenvetia.skiff.R
import com.zenvetia.skiff.course.OnlineLivePlayerActivity
import com.zenvetia.skiff.main.MainActivity
import com.zenvetia.skiff.study.response.PlayTokenResponse
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import com.zenvetia.skiff.testing.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push registration from the study tab, and an opened notification, through the MobPush stand-in. */
@RunWith(AppTestRunner::class)
class PushJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens a notification carrying [extras] and returns what it started, if anything. */
    private fun open(extras: Map<String, String>): Intent? {
        MobPush.deliverNotificationOpened(app, MobPushNotifyMessage().apply { extrasMap.putAll(extras) })
        // Whatever handles the opened notification runs on the main looper, so the clock is
        // advanced before the started intent is read.
        TestSupport.advance(0)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * pushData is JSON nested twice: a PlayTokenResponse serialised to a string, that string
     * wrapped in a PushResponse of type "live", and the whole serialised again.
     */
    private fun pushData(token: String, roomStatus: Int) = mapOf("pushData" to Gson().toJson(
        PushResponse(Gson().toJson(PlayTokenResponse("android", token, "https://xlive.example/room/1", "live", roomStatus)), "live")))

    @Test
    fun studyTabBindsRegistrationIdToUserAndRestartsPush() {
        TestSupport.loginAs("13900000201")
        val userId = KvStorage.kv.decodeLong("user_id")
        // Push is stopped first, so the later isPushStopped result shows that opening the main
        // screen restarted it.
        MobPush.stopPush()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor(what = "bindRid") { TestSupport.backend.rids[userId] != null }
        var regId: String? = null
        var stopped: Boolean? = null
        // Both queries answer through callbacks, so the test waits until both values have arrived.
        MobPush.getRegistrationId { regId = it }
        MobPush.isPushStopped { stopped = it }
        waitFor { regId != null && stopped != null }
        val rid = TestSupport.backend.rids[userId]!!
        // The backend record holds the registration id, the app name, version "1.0", and the user
        // id prefixed with "mu".
        assertEquals(listOf(regId, app.getString(R.string.app_name), "1.0", "mu$userId"),
            listOf("regId", "appName", "appVersion", "userId").map { rid.get(it).asString })
        assertFalse(stopped!!)
    }

    @Test
    fun openedNotificationOpensPlayerWithItsToken() {
        TestSupport.loginAs("13900000202")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Room status 2 is one of the live statuses, so isLive is true.
        val player = open(pushData("rt-pushed-1", 2))!!
        assertEquals(OnlineLivePlayerActivity::class.java.name, player.component!!.className)
        assertEquals("rt-pushed-1", player.getStringExtra("token"))
        assertEquals(true, player.extras!!.get("isLive"))
    }

    /** isLive is true for room status 1-3 only; a notification without pushData opens nothing. */
    @Test
    fun roomStatusDecidesLiveAndOtherExtrasOpenNothing() {
        // No MainActivity is created in this test; a PushHelper is built before notifications are
        // delivered.
        PushHelper(app)
        // Statuses 1 and 3 count as live and 4, 5 and 0 do not; status 2 is covered by the
        // previous test.
        for ((status, live) in listOf(1 to true, 3 to true, 4 to false, 5 to false, 0 to false)) {
            assertEquals("status $status", live, open(pushData("rt-$status", status))!!.extras!!.get("isLive"))
        }
        // Extras without a pushData key start nothing.
        assertNull(open(mapOf("spushMsgSrcId" to "abc_key1", "type" to "live")))
    }

    /** A listener added through PushHelper hears of an opened notification, with its extras. */
    @Test
    fun registeredListenerHearsOpenedNotification() {
        val heard = mutableListOf<Map<String, String>?>()
        PushHelper(app).registerListener(object : PushListener {
            override fun onNotificationClick(msg: MapHolder) { heard += msg.map }
            override fun onNotificationReceive(msg: MapHolder) {}
        })
        open(mapOf("type" to "live"))
        // The listener is called once, with the extras unchanged.
        assertEquals(listOf(mapOf("type" to "live")), heard)
    }
}
