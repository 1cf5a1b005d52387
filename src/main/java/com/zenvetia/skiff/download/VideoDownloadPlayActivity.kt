/*
 * Plays a finished download from local storage. onCreate looks through the Tencent VOD download
 * records for ones in STATE_FINISH whose fileId equals this activity's fileId, and plays each
 * match's local playPath in the SuperPlayerView. The activity then forwards pause, resume and
 * destroy to the player. It closes when the player's small return button is tapped.
 */
package com.zenvetia.skiff.download

import android.os.Bundle
import app.screen.Logger
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity
import com.tencent.liteav.superplayer.SuperPlayerModel
import com.tencent.liteav.superplayer.SuperPlayerView
import com.tencent.rtmp.downloader.TXVodDownloadManager
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo

class VideoDownloadPlayActivity : BaseActivity() {

    var playerView: SuperPlayerView? = null;
    /**
     * Compared against the records during onCreate, so it must hold the wanted fileId by then;
     * with no match nothing is played.
     */
    @JvmField var fileId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_download_play)

        playerView = findViewById(R.id.superVodPlayerView)


        val downloadLocalList = TXVodDownloadManager.getInstance().downloadMediaInfoList
        // The loop does not stop at a match, so duplicate finished records for one fileId each
        // call playWithModelNeedLicence.
        for (info in downloadLocalList) {
            // 查找下载完成的视频
            if (info.downloadState == TXVodDownloadMediaInfo.STATE_FINISH && info.dataSource.fileId == fileId) {
                Logger.logDebug("VideoDownload","视频匹配成功")
                val model = SuperPlayerModel()
                model.url = info.playPath
                playerView?.playWithModelNeedLicence(model)
                playerView?.setPlayType(false)
                playerView?.hideDanmuButton(false)
                playerView?.revertUI()
            }
        }

        // Only onClickSmallReturnBtn acts, by finishing the activity; every other hook is empty.
        playerView?.setPlayerViewCallback(object : SuperPlayerView.OnSuperPlayerViewCallback {
            override fun onStartFullScreenPlay() {

            }

            override fun onStopFullScreenPlay() {

            }

            override fun onClickFloatCloseBtn() {

            }

            override fun onClickSmallReturnBtn() {
                finish()
            }

            override fun onStartFloatWindowPlay() {
            }

            override fun onSeek(position: Int) {
            }

            override fun onPlaying() {
            }

            override fun onPlayProgress(currentTime: Long, totalTime: Long) {

            }

            override fun onError(errCode: Int) {
            }

            override fun onPlayEnd() {

            }

            override fun onShowCacheListClick() {

            }

            override fun onSendClick(text: String?) {

            }

            override fun onDanmuToggle(isOpen: Boolean) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the player once the activity is destroyed.
        playerView?.resetPlayer()
    }

    override fun onPause() {
        super.onPause()
        playerView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        playerView?.onResume()
    }


}
