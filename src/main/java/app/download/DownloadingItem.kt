/*
 * A DownloadItem that also keeps the view holder showing it.
 */
package app.download

import com.chad.library.adapter.base.viewholder.BaseViewHolder

class DownloadingItem : DownloadItem() {
    var holder: BaseViewHolder? = null
}
