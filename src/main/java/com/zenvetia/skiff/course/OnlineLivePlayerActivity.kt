/*
 * Runs a live or replay player screen. It reads a token and a live flag from the launching intent,
 * sets up the player view and chat list, then starts the live SDK, whose room events decide which
 * status overlay shows and what URL or video id the player gets. Login, begin, pause and end
 * events from the SDK, plus error and retry from the player, all lead into startPlayback,
 * showLivePaused, showEndView and hideStatusViews. Overlays come from ViewStubs inflated on first
 * use, and each show call hides the others first. Chat goes to the portrait list or, while
 * fullScreen is set, the full-screen list, and the two adapters hand their data over when the mode
 * changes.
 */
package com.zenvetia.skiff.course

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity
import com.melsanor.live.MelsanorLiveSdk
import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.DanmuItemEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.LiveAuthReqParam
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.entity.PublicChatEntity
import com.tencent.liteav.superplayer.SuperPlayerDef
import com.tencent.liteav.superplayer.SuperPlayerErrorCode
import com.tencent.liteav.superplayer.SuperPlayerGlobalConfig
import com.tencent.liteav.superplayer.SuperPlayerModel
import com.tencent.liteav.superplayer.SuperPlayerVideoId
import com.tencent.liteav.superplayer.SuperPlayerView

import com.player.chat.ChatAdapter
import com.player.chat.FullScreenAdapter
import com.player.chat.view.ViewUtils
import app.config.EnvConfig
import app.listener.LiveRoomListener
import app.listener.Logger
import app.live.LivePlayerHandler
import app.screen.Logger as LogUtil

class OnlineLivePlayerActivity : BaseActivity() {

    /**
     * Taken from the player view the first time full-screen play starts, and null until then.
     */
    private var fullScreenChatList: RecyclerView? = null
    private var fullScreenAdapter: FullScreenAdapter? = null
    private var playerView: SuperPlayerView? = null
    private var chatList: RecyclerView? = null
    private var inputEdit: EditText? = null
    private var sendButton: TextView? = null
    /**
     * True only while a stream is known to be live. Login status 2 and onBeginLive set it, and the
     * other statuses, pause and end clear it. isLivePlaying reads it to decide whether the title
     * stays pinned in full screen.
     */
    private var livePlaying = false
    private var loginReply: LoginReplyEntity? = null
    private var fullScreen = false
    @JvmField
    var token: String? = null
    private var liveSdk: MelsanorLiveSdk? = null
    private var roomStatusView: View? = null
    private var roomStatusStub: ViewStub? = null
    private var pauseView: View? = null
    private var pauseStub: ViewStub? = null
    private var endView: View? = null
    private var endStub: ViewStub? = null
    private var errorView: View? = null
    private var errorStub: ViewStub? = null
    /**
     * Latest player position from onPlayProgress, read by onDanmus when an item has no start
     * value.
     */
    private var playProgress = 0L
    /**
     * Last URL passed to startPlayback in live mode, replayed by the error view's retry button.
     */
    private var liveUrl: String? = null
    private val tag = OnlineLivePlayerActivity::class.java.simpleName
    /**
     * Defaults to true and is overwritten from the "isLive" extra in onCreate before any setup
     * code reads it.
     */
    private var live = true

    /**
     * Lazy, so it is built on first use after the activity exists. It receives the queued danmu
     * messages and the delayed finish after a reconnect failure.
     */
    private val handler by lazy { LivePlayerHandler(this) }

    private val chatAdapter: ChatAdapter by lazy { ChatAdapter(ArrayList()) }

    companion object {
        /**
         * Gives outside code the private lazily built chat adapter, creating it if nothing has
         * used it yet.
         */
        fun getChatAdapterOf(activity: OnlineLivePlayerActivity): ChatAdapter = activity.chatAdapter
    }

    /**
     * 隐藏统用页面
     */
    fun hideStatusViews() {
        // Overlays that were never inflated are still null and are skipped, so this can run before
        // any overlay exists.
        roomStatusView?.let { ViewUtils.setVisible(it, false) }
        pauseView?.let { ViewUtils.setVisible(it, false) }
        endView?.let { ViewUtils.setVisible(it, false) }
        errorView?.let { ViewUtils.setVisible(it, false) }
    }

    private fun bindSendButton() {
        // The text goes through the SDK and the field is cleared. The list only scrolls to its
        // current last item, which is position -1 when the list is empty.
        sendButton?.setOnClickListener { view ->
            val text = inputEdit?.text?.toString()
            liveSdk?.sendPublicChat(text)
            inputEdit?.setText("")

            chatList?.scrollToPosition(chatAdapter.data.size -1)
        }
    }

    /**
     * Must run after initViews, because the player callback at the end is set on playerView, which
     * is null before that, and the ?. call would skip it. It also needs token and live already
     * read from the intent.
     */
    private fun initLiveSdk() {
        liveSdk = MelsanorLiveSdk.getInstance()
        liveSdk?.setLogEnabled(true)
        liveSdk?.addLogger(object : Logger {
            override fun debug(msg: String?) {
                Log.d(tag, msg ?: "")
            }

            override fun error(msg: String?) {
                Log.e(tag, msg ?: "")
            }
        })
        // Uses the live flag and token from onCreate, a default LiveAuthReqParam and the
        // AuthListener, which overrides nothing.
        liveSdk?.init(this, live, token, LiveAuthReqParam(), AuthListener())
        liveSdk?.setEventListener(object : LiveRoomListener {
            override fun onError(msg: String?) {
                Toast.makeText(this@OnlineLivePlayerActivity, msg, Toast.LENGTH_SHORT).show()
                // Any SDK error shows its message and closes the screen.
                finish()
            }

            override fun onLoginTimeout() {
            }

            override fun onReconnect() {
                Toast.makeText(this@OnlineLivePlayerActivity, "网络连接失败，WebSocket重连失败，3s后退出直播间", Toast.LENGTH_SHORT).show()
                // Posted on handler, so onDestroy's removeCallbacksAndMessages cancels the pending
                // finish if the activity is already gone.
                handler.postDelayed({ finish() }, 3000)
            }

            // 登录成功
            override fun onLoginSuccess(loginReplyEntity: LoginReplyEntity?) {
                // Cleared first so an earlier overlay does not remain behind the one this status
                // shows.
                hideStatusViews()
                loginReply = loginReplyEntity
                // 如果有回放的视频,则直接播放回放视频
                val cdnVodEntity = loginReplyEntity?.roomInfo?.vods
                // A replay entry wins over the room status: playback starts at once with an empty
                // URL, which startPlayback replaces with the vods data when live is false.
                if (cdnVodEntity != null) {
                    LogUtil.logDebug("kxl", "点播视频：${loginReplyEntity?.roomInfo?.name}")
                    startPlayback("", loginReplyEntity?.roomInfo?.name)
                    return
                }

                if ( loginReplyEntity?.roomInfo == null) {
                    // 直播间数据异常,显示结束直播间界面
                    showEndView()
                    return
                }

                // Status values other than 1 to 5 start no playback and show no overlay, leaving
                // everything hidden by the call above.
                when (loginReplyEntity.roomInfo?.status) {
                    1 -> {
                        // A ViewStub can be inflated only once, so the stub is looked up and
                        // inflated on first use and the view is reused afterwards. The pause, end
                        // and error views use the same guard.
                        if (roomStatusView == null) {
                            roomStatusStub = findViewById(R.id.view_stub_room_status)
                            roomStatusView = roomStatusStub?.inflate()
                        }
                        roomStatusView?.let {
                            val ivLoading = it.findViewById<ImageView>(R.id.loading_iv)
                            // Glide is called only when the inflated layout actually contains the
                            // loading image.
                            if (ivLoading != null) Glide.with(this@OnlineLivePlayerActivity)
                                    .load(R.drawable.loading_ic).into(ivLoading)
                        }

                        roomStatusView?.let { ViewUtils.setVisible(it, true) }

                        playerView?.updateTitle(loginReplyEntity.roomInfo?.name)
                        playerView?.keepTitleVisible()

                        livePlaying = false
                    }
                    //直播中
                    2 -> {
                        LogUtil.logDebug("kxl", "直播中地址:${loginReplyEntity.roomInfo?.flvPullUrl}")
                        // FLV is preferred, and HLS is used when the FLV URL is null or empty. For
                        // example, flvPullUrl "" with an HLS URL set plays HLS.
                        val url = if (!TextUtils.isEmpty(loginReplyEntity.roomInfo?.flvPullUrl)) {
                            loginReplyEntity.roomInfo?.flvPullUrl
                        } else {
                            loginReplyEntity.roomInfo?.hlsPullUrl
                        }
                        startPlayback(url, loginReplyEntity.roomInfo?.name)
                        playerView?.endTitleVisible()

                        livePlaying = true
                    }
                    // 暂停
                    3 -> {
                        showLivePaused()
                        playerView?.updateTitle(loginReplyEntity.roomInfo?.name)
                        playerView?.keepTitleVisible()
                        livePlaying = false
                    }
                    // 结束
                    4 -> {
                        showEndView()
                        playerView?.keepTitleVisible()
                        livePlaying = false
                    }
                    // Like the end state, but it also shows the reply's desc text, then releases
                    // the SDK and closes after 3000 ms. This uses a new Handler rather than
                    // handler, so onDestroy does not cancel it.
                    5 -> {
                        showEndView()
                        livePlaying = false
                        playerView?.keepTitleVisible()
                        Toast.makeText(this@OnlineLivePlayerActivity, loginReplyEntity.desc, Toast.LENGTH_LONG).show()
                        Handler().postDelayed({
                            liveSdk?.release()
                            finish()
                        }, 3000)
                    }
                }
            }

            override fun onPublicChat(publicChatEntity: PublicChatEntity?) {
                // fullScreen decides which adapter receives the message. Each add is followed by a
                // scroll to the new last item, so the newest message stays in view.
                if (fullScreen) {
                    // 全屏情况下的聊天窗口
                    publicChatEntity?.let {
                        // Before the first full-screen start this adapter is null, and a message
                        // arriving then is added to neither list.
                        if (fullScreenAdapter != null) {
                            fullScreenAdapter?.addData(it)
                            fullScreenChatList?.scrollToPosition(fullScreenAdapter?.data?.size!! - 1)
                        }
                    }
                } else {
                    // 非全屏情况下的adapter
                    publicChatEntity?.let {
                        chatAdapter.addData(it)
                        chatList?.scrollToPosition(chatAdapter.data.size - 1)
                    }
                }
            }

            override fun onDanmus(list: List<DanmuItemEntity>?) {
                list?.let {
                    for (danmuItemEntity in list) {
                        val message = Message.obtain()
                        message.obj = danmuItemEntity
                        // Each item is delayed by its start value when that is positive and sent
                        // at once otherwise. Without a start, the delay is -playProgress. For
                        // example, start 1500 waits 1500 ms, while start null at progress 4000
                        // gives -4000 and is sent immediately.
                        handler.sendMessageDelayed(message, if ((danmuItemEntity.start ?: -playProgress) > 0) danmuItemEntity.start ?: -playProgress else 0L)
                    }
                }
            }

            override fun onBeginLive(beginLiveEntity: BeginLiveEntity?) {
                livePlaying = true
                playerView?.endTitleVisible()
                playerView?.let { ViewUtils.setVisibleAnimated(it, true)}

                hideStatusViews()

                // 房间模式为3时使用hls地址播放,否则使用flv地址
                if (loginReply?.roomInfo?.roomMode == 3) {
                    startPlayback(beginLiveEntity?.hlsPullUrl, loginReply?.roomInfo?.name)
                } else {
                    startPlayback(beginLiveEntity?.flvPullUrl, loginReply?.roomInfo?.name)
                }
            }

            override fun onPauseLive(pauseLiveEntity: PauseLiveEntity?) {
                // Same handling as login status 3: showLivePaused swaps the overlay and stops the
                // player.
                showLivePaused()

                livePlaying = false
                playerView?.keepTitleVisible()
            }

            override fun onEndLive(endLiveEntity: EndLiveEntity?) {
                livePlaying = false
                showEndView()
                playerView?.keepTitleVisible()
            }
        })

        playerView?.setPlayerViewCallback(object : SuperPlayerView.OnSuperPlayerViewCallback {
            override fun onError(code: Int) {
                val error = SuperPlayerErrorCode.PLAY_ERR_FILE_NOT_FOUND.getDesc(code)
                Toast.makeText(this@OnlineLivePlayerActivity, "$code:$error", Toast.LENGTH_SHORT).show()
                playerView?.keepTitleVisible()
                // 隐藏统一页面
                hideStatusViews()

                // Inflated and wired once, so the retry listener is attached a single time. In
                // live mode, retry replays the URL that failed.
                if (errorView == null) {
                    errorStub = findViewById(R.id.view_stub_play_error)
                    errorView = errorStub?.inflate()
                    errorView?.findViewById<TextView>(R.id.retry_tv)?.setOnClickListener { view ->
                        if (isLive()) {
                            startPlayback(liveUrl, loginReply?.roomInfo?.name)
                        } else {
                            startPlayback("", loginReply?.roomInfo?.name)
                        }

                        errorView?.let { ViewUtils.setVisible(it, false) }
                    }
                }

                errorView?.let { ViewUtils.setVisible(it, true) }

                // The player is reset after the error overlay is shown, so a retry starts playback
                // anew through startPlayback.
                playerView?.resetPlayer()
            }

            override fun onPlaying() {}

            override fun onPlayEnd() {
                // Ending playback also stops the SDK's danmu feed.
                liveSdk?.stopDanmu()
            }

            override fun onPlayProgress(current: Long, duration: Long) {
                Log.e(tag, "$current,$duration")
                // Kept for onDanmus, which falls back to it when an item has no start.
                playProgress = current
            }

            override fun onStartFullScreenPlay() {
                fullScreen = true

                // The first start takes the full-screen RecyclerView from the player and builds
                // its adapter on the portrait chat data. Later starts reload that data and scroll
                // to its end, so messages received in portrait appear in full screen.
                if (fullScreenChatList == null) {
                    fullScreenChatList = playerView?.getFullScreenChatRecyclerView()
                    fullScreenChatList?.layoutManager = LinearLayoutManager(this@OnlineLivePlayerActivity)
                    fullScreenAdapter = FullScreenAdapter(chatAdapter.data)
                    fullScreenChatList?.adapter = fullScreenAdapter
                } else {
                    fullScreenAdapter?.setNewInstance(chatAdapter.data)
                    fullScreenChatList?.scrollToPosition(chatAdapter.data.size - 1)
                }
                // While nothing is streaming live, the title is pinned so the room name stays on
                // screen.
                if (isLive() && !isLivePlaying()) {
                    playerView?.keepTitleVisible()
                }
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            override fun onStopFullScreenPlay() {
                fullScreen = false
                // Hands the full-screen list back to the portrait adapter so messages received in
                // full screen are kept. The !! below throws if full-screen play never set up its
                // adapter.
                chatAdapter.setNewInstance(fullScreenAdapter?.data)
                chatList?.scrollToPosition(fullScreenAdapter?.data?.size!! - 1)

                if (isLive() && !isLivePlaying()) {
                    playerView?.keepTitleVisible()
                }
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            override fun onSendClick(msg: String?) {
                liveSdk?.sendPublicChat(msg)
            }

            override fun onSeek(position: Int) {
                // Drops queued danmu before seeking, so items timed against the old position do
                // not fire. It also drops any pending finish posted by onReconnect.
                handler.removeCallbacksAndMessages(null)
                liveSdk?.seekTo(position)
            }

            override fun onDanmuToggle(isOpen: Boolean) {
                // The toggle only shows or hides the full-screen chat list and has no effect in
                // portrait.
                if (fullScreen) {
                    fullScreenChatList?.let { ViewUtils.setVisible(it, isOpen)}
                }
            }

            override fun onClickSmallReturnBtn() {
                finish()
            }

            override fun onShowCacheListClick() {

            }

            override fun onStartFloatWindowPlay() {

            }

            override fun onClickFloatCloseBtn() {

            }
        })
    }

    private fun configurePlayerGlobal() {
        val config = SuperPlayerGlobalConfig.getInstance()
        config.renderMode = 0
        // Gestures are enabled only for replay, never for a live stream.
        config.isGesture = !live
    }

    private fun initViews() {
        inputEdit = findViewById(R.id.input_msg_et)
        sendButton = findViewById(R.id.send_btn)
        playerView = findViewById(R.id.superVodPlayerView)
        playerView?.hideBottomProgressbar(!live)
        chatList = findViewById(R.id.chat_list_rv)
        // The chat input bar is shown only in live mode.
        findViewById<RelativeLayout>(R.id.bottom_edit_send_rl).visibility = if (live) View.VISIBLE else View.GONE
        chatList?.layoutManager = LinearLayoutManager(this)
        chatList?.adapter = chatAdapter

        inputEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The send button is enabled only while the field holds at least one character.
                sendButton?.let { it.isEnabled = s?.length!! > 0 }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        playerView?.hideDanmuButton(live) //直播时不显示弹幕按钮
        playerView?.hideScreenSnapshot(live) //直播时不显示截图按钮
        playerView?.hideFullMore(live) //直播时不显示全屏播放器上的更多按钮
    }

    /**
     * These accessors expose private state to other classes. The setters further down let them
     * change fullScreen, the full-screen list and adapter, livePlaying and loginReply.
     */
    fun isFullScreen(): Boolean = fullScreen

    fun isLive(): Boolean = live

    fun isLivePlaying(): Boolean = livePlaying

    fun getChatList(): RecyclerView? = chatList

    fun getFullScreenAdapter(): FullScreenAdapter? = fullScreenAdapter

    fun getFullScreenChatList(): RecyclerView? = fullScreenChatList

    fun getLoginReply(): LoginReplyEntity? = loginReply

    fun getSendButton(): TextView? = sendButton

    fun getPlayerView(): SuperPlayerView? = playerView

    fun getTag(): String = tag

    /**
     * 显示直播被暂停界面
     */
    private fun showLivePaused() {
        // Other overlays are hidden first so only the pause view remains.
        hideStatusViews()

        if (pauseView == null) {
            pauseStub = findViewById(R.id.view_stub_live_room_pause)
            pauseView = pauseStub?.inflate()
        }

        pauseView?.let { ViewUtils.setVisible(it, true)}

        // The player is paused, retitled with the room name, then stopped, so no stream keeps
        // running under the overlay.
        playerView?.onPause()
        playerView?.updateTitle(loginReply?.roomInfo?.name)
        playerView?.stopPlay()
    }

    fun startPlayback(url: String?, title: String?) {
        // In live mode the URL is played as given and remembered in liveUrl for retry. Otherwise
        // the URL is ignored and the video is addressed by appId, psign and fileId from
        // loginReply's vods. For example, startPlayback("", name) with live false plays the stored
        // file.
        val playerModel = SuperPlayerModel()
        LogUtil.logDebug("kxl", "play:$url  isLiveType:$live")
        when {
            // 直播视频
            live -> {
                playerModel.url = url
                liveUrl = url
            }
            /*
                 回放视频
                */
            else -> {
                // The !! makes a null loginReply, roomInfo, vods or appId throw
                // NullPointerException here.
                playerModel.appId = loginReply?.roomInfo?.vods?.appId?.toInt()!!
                val videoId = SuperPlayerVideoId()
                videoId.pSign = loginReply?.roomInfo?.vods?.psign
                videoId.fileId = loginReply?.roomInfo?.vods?.fileId
                playerModel.videoId = videoId
            }
        }

        playerModel.title = title
        playerModel.coverPictureUrl = null
        playerView?.playWithModelNeedLicence(playerModel)
    }

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    fun setFullScreenAdapter(fullScreenAdapter: FullScreenAdapter?) {
        this.fullScreenAdapter = fullScreenAdapter
    }

    fun setFullScreenChatList(fullScreenChatList: RecyclerView?) {
        this.fullScreenChatList = fullScreenChatList
    }

    fun setLivePlaying(livePlaying: Boolean) {
        this.livePlaying = livePlaying
    }

    fun setLoginReply(loginReply: LoginReplyEntity?) {
        this.loginReply = loginReply
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reacts only when already landscape in full screen, and requests again the sensor
        // landscape orientation that onStartFullScreenPlay set.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && fullScreen) {
            // 全屏时保持横屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_live_player)
        // Extras must be read before the setup calls below, since initViews, configurePlayerGlobal
        // and initLiveSdk all branch on live or use token.
        token = intent?.getStringExtra("token")
        // A missing "isLive" extra defaults to true, so a launch without it opens in live mode.
        live = intent?.getBooleanExtra("isLive", true) as Boolean

        LogUtil.logDebug("kxl", "直播间传递参数:是否为直播 $live")

        EnvConfig.token = token
        EnvConfig.useUat = false

        // 设置屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // initViews must come first, because it finds playerView and the chat widgets that the
        // later calls configure or attach listeners to.
        initViews()
        configurePlayerGlobal()
        initLiveSdk()
        bindSendButton()
        playerView?.switchPlayMode(SuperPlayerDef.PlayerMode.FULLSCREEN)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending danmu messages and the reconnect finish on handler are removed before the SDK is
        // released and the player reset, so none of them run against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        liveSdk?.release()
        playerView?.resetPlayer()
    }

    override fun onPause() {
        super.onPause()
        // Player pause and resume follow the activity's own lifecycle.
        playerView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        playerView?.onResume()
    }

    /**
     * 显示结束界面
     */
    private fun showEndView() {
        // Hides the other overlays, shows the end view (inflated once), and resets the player so
        // the stream stops.
        hideStatusViews()

        if (endView == null) {
            endStub = findViewById(R.id.view_stub_live_room_end)
            endView = endStub?.inflate()
        }

        endView?.let { ViewUtils.setVisible(it, true) }

        playerView?.resetPlayer()
    }
}
