/*
 * Robolectric tests that drive MainActivity's mine tab and the screens it leads to, against the
 * stub backend that TestSupport logs in to. mineTab logs a user in, builds MainActivity, switches
 * to the mine tab and keeps the activity controller and the tab's view in the shared fields that
 * later steps read. Because Robolectric only records a started activity, open takes the recorded
 * intent and builds that activity itself, so a test can walk from screen to screen. The logout
 * tests all end in assertLoggedOut, which checks the finished screens, the stored token, MobPush
 * and the login screen's intent together.
 */
package com.zenvetia.skiff.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import app.network.RetrofitClient
import app.screen.KvStorage
import app.screen.dialog.LoadingDialog
import app.user.LogoutHelper
import app.user.UserFragment
import app.user.api.UserApi
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mob.pushsdk.MobPush
import com.yalantis.ucrop.UCrop
import com.zenvetia.skiff.R
import com.zenvetia.skiff.login.LoginMobileNumberActivity
import com.zenvetia.skiff.main.MainActivity
import com.zenvetia.skiff.net.TokenExpiredActivity
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import com.zenvetia.skiff.testing.TestSupport.waitFor
import com.zenvetia.skiff.user.body.UserInfoDody
import com.zenvetia.skiff.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The mine tab and the screens it leads to, against the stub backend. */
@RunWith(AppTestRunner::class)
class UserJobsTest {
    /**
     * Read from RuntimeEnvironment on each use rather than cached, so the intent queue,
     * permissions and content resolver are those of the application current in this test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only mineTab sets main and mine; tests that build UserModifyDataActivity directly never
     * touch them, and reading them before mineTab throws UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var mine: View

    /** FileProvider keeps each authority's roots in a static map: drop the last test's data dir. */
    @Before
    fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }

    /** Logs [mobile] in and opens MainActivity's mine tab. */
    private fun mineTab(mobile: String): String {
        val token = TestSupport.loginAs(mobile)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The fragment's view may only be made by later main-looper work, so waitFor keeps idling
        // the looper until a UserFragment has a view.
        click(main.get().root, R.id.rb_mine)
        val fm = main.get().supportFragmentManager
        waitFor(what = "mine tab") { fm.fragments.any { it is UserFragment && it.view != null } }
        // mine keeps this view object; if the fragment later makes a new view, mine still points
        // at the old one, which rebuiltMineTabViewAloneFollowsName relies on.
        mine = fm.fragments.first { it is UserFragment }.requireView()
        return token
    }

    /**
     * The decor view lets click and text find an id anywhere in an activity's window, dialogs
     * excluded.
     */
    private val Activity.root: View get() = window.decorView
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Each call takes one intent off the application's queue, so a second call returns the next
     * intent or null.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * The intent is consumed; when nothing was started, the !! fails the test with a
     * NullPointerException.
     */
    private fun assertStarted(cls: Class<*>) = assertEquals(cls.name, started()!!.component!!.className)

    /** Clicks [id] in [v] and starts the activity it asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(v: View, id: Int): T {
        click(v, id)
        val intent = started()!!
        // The new activity gets the very intent that was started, so its extras reach it as they
        // would from the system.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * Only a drawable made from a resource has createdFromResId set, so an image loaded from a
     * file or URL makes this false.
     */
    private fun isDefaultAvatar(iv: ImageView) = shadowOf(iv.drawable).createdFromResId == R.mipmap.user_avatar_default_ic
    /**
     * isPushStopped answers through a callback; waitFor runs the main looper until the callback
     * has set s.
     */
    private fun pushStopped(): Boolean { var s: Boolean? = null; MobPush.isPushStopped { s = it }; waitFor { s != null }; return s!! }

    /** A 40x40 red PNG. */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // An all-red RGB image encoded by ImageIO gives real PNG bytes for the content resolver
        // and the crop output file.
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = java.awt.Color.RED; fillRect(0, 0, 40, 40) } }, "png", it)
    }.toByteArray()

    /** Every screen finishing, the user's data gone, push stopped, the SMS login screen opened. */
    private fun assertLoggedOut(vararg screens: Activity) {
        screens.forEach { assertTrue(it.isFinishing) }
        assertNull(KvStorage.kv.decodeString("user_token"))
        // The push state is asked for after the other checks, when logout has already run.
        assertTrue(pushStopped())
        assertStarted(LoginMobileNumberActivity::class.java)
    }

    @Test
    fun mineTabShowsStoredUserAndOpensItsScreens() {
        // The name, phone and ID checked below come from what loginAs stored in KvStorage.
        mineTab("13900000101")
        assertEquals("学员0101", text(mine, R.id.tv_user_name))
        assertEquals("手机号:13900000101", text(mine, R.id.tv_user_phone_number))
        assertEquals("ID:mu" + KvStorage.kv.decodeLong("user_id"), text(mine, R.id.tv_user_id))
        val avatar = mine.findViewById<ImageView>(R.id.iv_user_avatar)
        // The avatar is set asynchronously, so the drawable can still be null right after the tab
        // appears.
        waitFor(what = "avatar") { avatar.drawable != null }
        assertTrue(isDefaultAvatar(avatar))
        click(mine, R.id.ll_user_download)
        // VideoDownloadActivity is checked by its class-name string; each click's intent is taken
        // off the queue before the next click.
        assertEquals("com.zenvetia.skiff.download.VideoDownloadActivity", started()!!.component!!.className)
        click(mine, R.id.ll_user_setting)
        assertStarted(UserSettingActivity::class.java)
        click(mine, R.id.ll_user_about_us)
        assertStarted(AboutUsActivity::class.java)
    }

    @Test
    fun settingsLogoutAsksAndOnlyConfirmLogsOut() {
        mineTab("13900000102")
        val set = open<UserSettingActivity>(mine, R.id.ll_user_setting)
        assertEquals("13900000102", text(set.root, R.id.tv_user_phone_number))
        // Push is restarted first, so a stopped state after confirming can only come from this
        // logout, and after cancelling it shows push was left alone.
        MobPush.restartPush()
        click(set.root, R.id.tv_quit)
        val cancel = ShadowDialog.getLatestDialog()
        assertEquals("确定退出当前账号吗？", text(cancel.window!!.decorView, R.id.tv_content))
        cancel.findViewById<View>(R.id.btn_cancel).performClick()
        // Cancelling must close the dialog and leave both screens open, push running, the token
        // stored and no activity started.
        assertFalse(cancel.isShowing || main.get().isFinishing || set.isFinishing || pushStopped())
        assertTrue(KvStorage.kv.decodeString("user_token")!!.isNotEmpty())
        assertNull(started())
        click(set.root, R.id.tv_quit)
        // The second tap opens a fresh confirm dialog, which getLatestDialog returns.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_sure).performClick()
        assertLoggedOut(main.get(), set)
    }

    @Test
    fun modifyProfileUploadsAlbumImageAndSavesName() {
        mineTab("13900000103")
        val set = open<UserSettingActivity>(mine, R.id.ll_user_setting)
        val mod = open<UserModifyDataActivity>(set.root, R.id.ll_user_data)
        val name = mod.findViewById<EditText>(R.id.et_user_name)
        assertEquals("学员0103", name.text.toString())
        // One character is below the two-character minimum, so saving only shows the toast and the
        // screen stays open.
        name.setText("a")
        click(mod.root, R.id.tv_sure)
        assertEquals("昵称不能低于2个字符", ShadowToast.getTextOfLatestToast())
        // album (asks for no permission): an image picked from a content:// Uri
        click(mod.root, R.id.ll_modify_avatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_select_from_album).performClick()
        val pick = shadowOf(mod).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = Uri.parse("content://media.test/images/7")
        // Registering the stream lets the app read the PNG bytes through the Uri it gets back from
        // the picker.
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(png()))
        shadowOf(mod).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The loading dialog is already showing once the result is handled, before the upload
        // answers.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is LoadingDialog && loading.isShowing)
        waitFor(what = "upload") { ShadowToast.getTextOfLatestToast() == "上传头像成功" }
        assertFalse(loading.isShowing)
        waitFor(what = "avatar shown") { !isDefaultAvatar(mod.findViewById(R.id.iv_user_avatar)) }
        name.setText("新名字")
        click(mod.root, R.id.tv_sure)
        waitFor(what = "saved") { mod.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        // The backend record, KvStorage and the still-open mine tab must all show the new name and
        // avatar URL.
        val user = TestSupport.backend.users["13900000103"]!!
        assertEquals("新名字", user.nickName)
        assertTrue(user.avatarUrl.startsWith("https://api.zenvetia.example/files/"))
        assertEquals(user.avatarUrl, KvStorage.kv.decodeString("user_avatarUrl"))
        assertEquals("新名字", text(mine, R.id.tv_user_name))
        waitFor(what = "mine tab avatar") { !isDefaultAvatar(mine.findViewById(R.id.iv_user_avatar)) }
    }

    @Test
    fun modifyProfileCameraPictureIsCroppedAndUploaded() {
        TestSupport.loginAs("13900000104")
        // Built directly after loginAs, without the mine tab or settings screen in front of it.
        val mod = Robolectric.buildActivity(UserModifyDataActivity::class.java).setup().get()
        // With CAMERA granted, tapping take picture goes straight to the camera intent rather than
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(mod.root, R.id.ll_modify_avatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_take_picture).performClick()
        // Runs main-looper work posted by the tap, which starts the camera intent.
        TestSupport.advance(0)
        val camera = shadowOf(mod).nextStartedActivityForResult
        // The camera result carries no data; the app then starts UCrop, whose output Uri is read
        // next.
        shadowOf(mod).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(mod).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // The PNG is written where UCrop would have written the cropped image, so the upload has a
        // readable file.
        File(out.path!!).writeBytes(png())
        shadowOf(mod).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        waitFor(what = "upload") { ShadowToast.getTextOfLatestToast() == "上传头像成功" }
    }

    /** An album image that can't be read is refused, and the loading dialog goes. */
    @Test
    fun unreadableAlbumImageClosesLoadingDialog() {
        val mod = Robolectric.buildActivity(UserModifyDataActivity::class.java).setup().get()
        click(mod.root, R.id.ll_modify_avatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_select_from_album).performClick()
        val pick = shadowOf(mod).nextStartedActivityForResult
        // This Uri was never registered with the content resolver, so reading the image fails.
        shadowOf(mod).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media.test/images/8")))
        assertEquals("该图片文件异常，请选择其它图片。", ShadowToast.getTextOfLatestToast())
        val loading = ShadowDialog.getLatestDialog()
        // The latest dialog is the loading dialog, which must have been closed again after the
        // failure.
        assertTrue(loading is LoadingDialog && !loading.isShowing)
    }

    @Test
    fun closeAccountCallsBackendAndLogsOut() {
        val token = mineTab("13900000105")
        val set = open<UserSettingActivity>(mine, R.id.ll_user_setting)
        val close = open<UserCloseAccountActivity>(set.root, R.id.ll_user_cancellation)
        click(close.root, R.id.tv_logout)
        waitFor(what = "closed") { close.isFinishing }
        // Closing the account removed this token from the backend's token map.
        assertFalse(TestSupport.backend.tokens.containsKey(token))
        assertLoggedOut(main.get(), set, close)
    }

    @Test
    fun aboutUsShowsVersionAndOpensAgreementPages() {
        // The version name is set before MainActivity is built, so AboutUsActivity reads it and
        // shows it with a V prefix in both places.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.5.1"
        mineTab("13900000106")
        val about = open<AboutUsActivity>(mine, R.id.ll_user_about_us)
        assertEquals("V2.5.1", text(about.root, R.id.tv_app_version_name))
        assertEquals("V2.5.1", text(about.root, R.id.tv_app_version_name_two))
        // Each row is paired with the title its WebViewActivity must show and the page name its
        // URL must end in.
        for ((row, page) in listOf(R.id.ll_user_Agreement to ("用户协议" to "service"), R.id.ll_privacy_policy to ("隐私政策" to "privacy"))) {
            val web = open<WebViewActivity>(about.root, row)
            assertEquals(page.first, text(web.root, R.id.tv_title_text))
            assertEquals("https://cdn.example/user_center/common_protocal/${page.second}.html",
                shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        }
    }

    /** Only an answer with code 401 opens TokenExpiredActivity; its button logs out. */
    @Test
    fun expiredTokenOpensTokenExpiredScreenWhichLogsOut() {
        val token = TestSupport.loginAs("13900000107")
        var code: Int? = null
        // With a valid token the call answers code 0 and no screen is started.
        RetrofitClient.create(UserApi::class.java).fetchUserInfo(UserInfoDody(1L)).observeForever { code = it.code }
        waitFor { code == 0 }
        assertNull(started())
        // Logging out at the backend makes the stored token unknown, so the calls MainActivity
        // makes on start are answered as expired.
        TestSupport.post("user/logout", mapOf("appUserId" to KvStorage.kv.decodeLong("user_id")), token)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(what = "token expired screen") { shadowOf(app).peekNextStartedActivity() != null }
        val expired = started()!!
        assertEquals(TokenExpiredActivity::class.java.name, expired.component!!.className)
        // The remaining intents are drained so that the assertStarted inside assertLoggedOut finds
        // the login screen's intent.
        while (started() != null) { /* one per call the old token made */ }
        val screen = Robolectric.buildActivity(TokenExpiredActivity::class.java, expired).setup().get()
        click(screen.root, R.id.btn_sure)
        assertLoggedOut(home, screen)
    }

    /** ByteLengthFilter(32) on the name field; the 2-character minimum counts weighted characters too. */
    @Test
    fun nameLengthIsWeighted() {
        TestSupport.loginAs("13900000108")
        val mod = Robolectric.buildActivity(UserModifyDataActivity::class.java).setup().get()
        val name = mod.findViewById<EditText>(R.id.et_user_name)
        name.setText("")
        // The asserted results fit a weight of two for 中 and one for a Latin letter: 29 + 2 = 31
        // fits the limit of 32, and a second 中 (33) is cut.
        name.append("a".repeat(29) + "中文")
        assertEquals("a".repeat(29) + "中", name.text.toString())
        name.append("b")
        // b brings the weight to 32; a further 中 would make 34, so it is refused and the text
        // stays as it was.
        name.append("中")
        assertEquals("a".repeat(29) + "中b", name.text.toString())
        name.setText("")
        // 李 is one character but weighs two, so it meets the minimum and is saved.
        name.setText("李")
        click(mod.root, R.id.tv_sure)
        waitFor(what = "saved") { mod.isFinishing }
        assertEquals("李", TestSupport.backend.users["13900000108"]!!.nickName)
    }

    /** The mine tab follows LiveEventBus while in the background; a name-only save leaves the avatar. */
    @Test
    fun mineTabFollowsProfileChangesInBackground() {
        mineTab("13900000109")
        // The avatar URL is stored by hand so that the check below shows a name-only save leaves
        // it unchanged.
        KvStorage.kv.encode("user_avatarUrl", "https://api.zenvetia.example/files/kept.png")
        // MainActivity is paused and stopped; the name must still reach the mine tab's view
        // through LiveEventBus.
        main.pause().stop()
        val mod = Robolectric.buildActivity(UserModifyDataActivity::class.java).setup().get()
        mod.findViewById<EditText>(R.id.et_user_name).setText("后台改名")
        click(mod.root, R.id.tv_sure)
        waitFor(what = "saved") { mod.isFinishing }
        assertEquals("后台改名", text(mine, R.id.tv_user_name))
        assertEquals("https://api.zenvetia.example/files/kept.png", KvStorage.kv.decodeString("user_avatarUrl"))
    }

    /** Once the mine tab's view is rebuilt, a name change reaches the new view only. */
    @Test
    fun rebuiltMineTabViewAloneFollowsName() {
        mineTab("13900000111")
        val fm = main.get().supportFragmentManager
        val tab = fm.fragments.first { it is UserFragment }
        // Detaching and then attaching with commitNow destroys the fragment's view and makes a new
        // one, while mine keeps the old view.
        fm.beginTransaction().detach(tab).commitNow()
        fm.beginTransaction().attach(tab).commitNow()
        LiveEventBus.get<String>("user_nickName").post("新视图")
        // Runs the main-looper work that delivers the posted name.
        TestSupport.advance(0)
        assertEquals("新视图", text(tab.requireView(), R.id.tv_user_name))
        assertEquals("学员0111", text(mine, R.id.tv_user_name))
    }

    /** LogoutHelper (close account, token expired) clears every user key but keeps the download cache. */
    @Test
    fun logoutClearsUserDataButKeepsDownloadCache() {
        TestSupport.loginAs("13900000110")
        // A download cache entry is written so that its survival after logout can be checked.
        KvStorage.kv.encode("video_download_cache", "{\"c1\":[]}")
        MobPush.restartPush()
        LogoutHelper.logout()
        for (key in listOf("user_token", "user_avatarUrl", "user_nickName", "user_mobile", "user_melsanor_userid")) {
            assertNull(key, KvStorage.kv.decodeString(key))
        }
        // Once user_id has been removed, decodeLong returns 0.
        assertEquals(0L, KvStorage.kv.decodeLong("user_id"))
        assertEquals("{\"c1\":[]}", KvStorage.kv.decodeString("video_download_cache"))
        assertTrue(pushStopped())
        assertStarted(LoginMobileNumberActivity::class.java)
    }
}
