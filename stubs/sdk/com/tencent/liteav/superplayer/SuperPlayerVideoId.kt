// Stand-in for Tencent SuperPlayer's SuperPlayerVideoId (com.tencent.liteav.superplayer): a VOD file
// id with its play signature. Plain data only.
package com.tencent.liteav.superplayer

class SuperPlayerVideoId {
    var fileId: String? = null
    var pSign: String? = null
}
