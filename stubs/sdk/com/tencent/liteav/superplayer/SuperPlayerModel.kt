// Stand-in for Tencent SuperPlayer's SuperPlayerModel (com.tencent.liteav.superplayer): what to play,
// either a URL or a VOD file (appId + videoId), with a title and cover. Plain data only.
package com.tencent.liteav.superplayer

class SuperPlayerModel {
    var url: String? = null
    var appId: Int = 0
    var videoId: SuperPlayerVideoId? = null
    var title: String? = null
    var coverPictureUrl: String? = null
}
