// Stand-in for the old support library's AppCompatActivity. com.android.support:appcompat-v7 28.0.0 is
// served, but its resources can't be linked beside AndroidX appcompat 1.6.1 (aapt stops on "Attribute
// "tintMode" already defined with incompatible format", and so on), so it is excluded from uCrop's
// dependencies. uCrop 2.2.0's UCropActivity extends it, and UCrop.start() names UCropActivity in its
// Intent, which loads that class and its parent. Nothing else of it is used.
package android.support.v7.app

open class AppCompatActivity : androidx.appcompat.app.AppCompatActivity()
