package com.zenvetia.skiff.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.therouter.TheRouter

/**
 * Base of every screen. The route extras are injected before anything else, so the
 * `*__TheRouter__Autowired` fields are set before a subclass reads them in onCreate.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        TheRouter.inject(this)
        super.onCreate(savedInstanceState)
    }
}
