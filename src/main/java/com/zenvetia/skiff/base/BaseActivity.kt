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
        // TheRouter.inject hands on to the injecter that TheRouter's Gradle plugin generates; the library
        // ships it empty, so this screen's *__TheRouter__Autowired class is called here, as that one would.
        runCatching { Class.forName(javaClass.name + "__TheRouter__Autowired") }.getOrNull()
            ?.getMethod("autowiredInject", javaClass)?.invoke(null, this)
        super.onCreate(savedInstanceState)
    }
}
