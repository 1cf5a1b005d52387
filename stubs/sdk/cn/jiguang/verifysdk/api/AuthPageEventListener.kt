// Stand-in for JVerification's AuthPageEventListener (cn.jiguang.verifysdk.api): events of the
// one-click login page. The stand-in shows no page; it reports only the page being closed
// (code 1), later on the main thread.
package cn.jiguang.verifysdk.api

abstract class AuthPageEventListener {
    abstract fun onEvent(code: Int, content: String?)
}
