// Stand-in for JVerification's JVerifyUIClickCallback (cn.jiguang.verifysdk.api): click callback of a
// custom view added to the login page. The stand-in shows no page, so nothing calls it.
package cn.jiguang.verifysdk.api

import android.content.Context
import android.view.View

interface JVerifyUIClickCallback {
    fun onClicked(context: Context?, view: View?)
}
