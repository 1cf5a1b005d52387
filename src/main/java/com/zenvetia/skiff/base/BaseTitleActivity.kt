package com.zenvetia.skiff.base

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zenvetia.skiff.R

/**
 * A title bar (back arrow that finishes, title text) above the subclass's content layout.
 * Subclasses do not call setContentView: their views are found right after super.onCreate.
 */
abstract class BaseTitleActivity : BaseActivity() {

    abstract fun getTitleText(): String

    abstract fun getContentLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_title)
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener { finish() }
        // Injection has already run in BaseActivity, so autowired titles are set by now.
        findViewById<TextView>(R.id.tv_title_text).text = getTitleText()
        layoutInflater.inflate(getContentLayoutId(), findViewById<FrameLayout>(R.id.fl_title_content), true)
    }
}
