// Stand-in for the old support library's AppCompatActivity (com.android.support:appcompat-v7 is not served
// here and is excluded from uCrop's dependencies): uCrop 2.2.0's UCropActivity extends it, and UCrop.start()
// names UCropActivity in its Intent, which loads that class and its parent. Nothing else of it is used.
package android.support.v7.app

open class AppCompatActivity : androidx.appcompat.app.AppCompatActivity()
