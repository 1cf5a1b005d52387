/*
 * Screen that loads the url field into the layout's WebView during onCreate. It supplies the title
 * field as the text for the base class's title bar.
 */
package com.zenvetia.skiff.web

import android.os.Bundle
import android.webkit.WebView
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseTitleActivity

class WebViewActivity : BaseTitleActivity() {

    @JvmField
    var url : String? = ""
    @JvmField
    var title: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mWebView = findViewById<WebView>(R.id.web_view)
        // A null url skips loading, leaving the WebView blank.
        url?.apply {
            mWebView.loadUrl(this)
        }
    }

    override fun getTitleText(): String {
        // A null title falls back to an empty string.
        return title ?: ""
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_web_view
    }
}
