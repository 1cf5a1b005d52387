/*
 * Drives LaunchActivity under Robolectric through the first-launch consent dialog (its links,
 * agreeing and declining), routing on later launches by stored token, MainActivity's two tabs, and
 * the route table. Consent shows up in two places the tests reset or inspect: MobSDK's static
 * policyGrantResult, cleared by reflection in resetGrant, and the first_opening flag found through
 * prefs. Dialogs come from ShadowDialog's latest dialog, and started screens come from the
 * activity shadow's queue of started intents.
 */
package com.zenvetia.skiff.launch

import android.content.ComponentName
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.screen.KvStorage
import app.screen.dialog.ConfirmDialog
import app.user.UserFragment
import com.mob.MobSDK
import com.tencent.bugly.crashreport.CrashReport
import com.therouter.router.matchRouteMap
import com.zenvetia.skiff.R
import com.zenvetia.skiff.login.LoginMobileNumberActivity
import com.zenvetia.skiff.main.MainActivity
import com.zenvetia.skiff.study.MainStudyFragment
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import com.zenvetia.skiff.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** First launch and consent, later launches, the main screen's tabs and the route table. */
@RunWith(AppTestRunner::class)
class LaunchActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The SharedPreferences file in which the tests expect the first_opening flag to land after
     * the user agrees.
     */
    private val prefs get() = app.getSharedPreferences("mmkv.default", 0)

    private fun launch() = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    private fun consent() = ShadowDialog.getLatestDialog() as? ConfirmDialog
    /**
     * policyGrantResult is static, so it is set back to null by reflection before each consent
     * test, which makes the launch act as if the user never answered.
     */
    private fun resetGrant() = MobSDK::class.java.getDeclaredField("policyGrantResult").apply { isAccessible = true }.set(null, null)

    @Test
    fun firstLaunchConsentLinksAndAgree() {
        resetGrant()
        val a = launch()
        val dialog = consent()!!
        assertTrue(dialog.isShowing)
        val text = dialog.contentView!!.text as Spanned
        // Spans come back in no guaranteed order, so they are sorted by start offset to match
        // their order in the text.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户协议》", "《隐私政策》"), links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        // Each link must start WebViewActivity with a loadUrl ending in its page and the matching
        // title.
        for ((link, page) in links.zip(listOf("service.html" to "用户协议", "privacy.html" to "隐私协议"))) {
            link.onClick(dialog.contentView!!)
            val web = shadowOf(a).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component?.className)
            assertTrue(web.getStringExtra("loadUrl")!!.endsWith(page.first))
            assertEquals(page.second, web.getStringExtra("loadTitle"))
        }
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        // Agreeing grants the MobSDK policy, starts crash reporting with this application, stores
        // only first_opening = false, opens the login screen and finishes the launch screen.
        assertEquals(true, MobSDK.policyGrantResult)
        assertTrue(CrashReport.getContext() === app) // Bugly started with this app
        assertEquals(mapOf("first_opening" to false), prefs.all)
        assertEquals(LoginMobileNumberActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    /** Declining stores nothing and grants nothing, so the dialog comes back; after agreeing it does not. */
    @Test
    fun consentFlagOnDeclineAndAgree() {
        resetGrant()
        val a = launch()
        consent()!!.findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(a.isFinishing)
        // Declining writes nothing, grants nothing, leaves crash reporting off and starts no
        // screen, even though the launch screen finishes.
        assertTrue(prefs.all.isEmpty())
        assertNull(MobSDK.policyGrantResult)
        assertFalse(CrashReport.getContext() === app)
        assertNull(shadowOf(a).nextStartedActivity)
        val first = consent()
        launch()
        // The next launch shows a new dialog, because declining left no stored answer.
        assertTrue(consent() !== first && consent()!!.isShowing)
        consent()!!.findViewById<View>(R.id.btn_sure).performClick()
        // Clearing the shadow's dialogs lets the null check below see only what the next launch
        // shows.
        ShadowDialog.reset()
        launch()
        assertNull(consent())
    }

    @Test
    fun laterLaunchRoutesByToken() {
        // Marks consent as already given, so launches skip the dialog and route on the token
        // alone.
        KvStorage.kv.encode("first_opening", false)
        val noToken = launch()
        assertNull(consent())
        assertEquals(LoginMobileNumberActivity::class.java.name, shadowOf(noToken).nextStartedActivity.component?.className)
        assertTrue(noToken.isFinishing)
        TestSupport.loginAs("13800000071")
        val withToken = launch()
        val main = shadowOf(withToken).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The route path is compared without its query string.
        assertEquals("http://zenvetia.com/main", main.getStringExtra("therouter_path")?.substringBefore('?'))
        assertTrue(withToken.isFinishing)
        // With a MainActivity already created, a further launch starts nothing and just finishes.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val again = launch()
        assertNull(shadowOf(again).nextStartedActivity)
        assertTrue(again.isFinishing)
    }

    @Test
    fun mainScreenTabs() {
        TestSupport.loginAs("13800000072")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vp = a.findViewById<ViewPager2>(R.id.vp_main)
        // Exactly one of the two tab fragments is resumed at a time; single fails if there are
        // none or two.
        fun shown() = a.supportFragmentManager.fragments.single { it.isResumed && (it is MainStudyFragment || it is UserFragment) }
        assertEquals(2, vp.adapter!!.itemCount)
        assertTrue(shown() is MainStudyFragment)
        a.findViewById<View>(R.id.rb_mine).performClick()
        TestSupport.advance(10)
        assertEquals(1, vp.currentItem)
        assertTrue(shown() is UserFragment)
        // Each tab sets its own status bar colour: this value on the mine tab, white on the study
        // tab.
        assertEquals(0xFFF4F6F9.toInt(), a.window.statusBarColor)
        a.findViewById<View>(R.id.rb_study).performClick()
        TestSupport.advance(10)
        assertEquals(0, vp.currentItem)
        assertTrue(shown() is MainStudyFragment)
        assertEquals(Color.WHITE, a.window.statusBarColor)
    }

    /** Every route literal in src/main/java resolves to an activity class that the manifest declares. */
    @Test
    fun routeTableResolvesEveryPath() {
        val paths = File("src/main/java").walk().filter { it.isFile }
            .flatMap { Regex("\"(http://[^\"]*)\"").findAll(it.readText()).map { m -> m.groupValues[1] } }.toSortedSet()
        // Adding or removing a route literal changes this count.
        assertEquals(13, paths.size)
        for (path in paths) {
            val item = matchRouteMap(path)
            assertNotNull(path, item)
            val cls = Class.forName(item!!.className)
            assertTrue(path, android.app.Activity::class.java.isAssignableFrom(cls))
            // getActivityInfo throws when the class is not declared in the manifest, which fails
            // the test.
            app.packageManager.getActivityInfo(ComponentName(app, cls), 0)
        }
    }
}
