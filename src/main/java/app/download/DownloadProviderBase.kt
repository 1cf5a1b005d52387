/*
 * Base for the download list providers. It hands them their adapter as a DownloadNodeAdapter, or
 * null if the adapter is some other type.
 */
package app.download

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider

abstract class DownloadProviderBase :  BaseNodeProvider()  {
    open fun getDownloadAdapter(): DownloadNodeAdapter? {
        return getAdapter() as? DownloadNodeAdapter
    }

}
