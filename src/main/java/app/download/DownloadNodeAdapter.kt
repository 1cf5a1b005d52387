package app.download

import com.chad.library.adapter.base.BaseNodeAdapter

/**
 * The download tree's node adapter; the providers reach it through getDownloadAdapter().
 */
abstract class DownloadNodeAdapter : BaseNodeAdapter()
