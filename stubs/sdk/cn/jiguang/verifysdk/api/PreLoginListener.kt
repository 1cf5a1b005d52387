// Stand-in for JVerification's PreLoginListener (cn.jiguang.verifysdk.api): answer to preLogin.
// The stand-in JVerificationInterface calls it later, on the main thread.
package cn.jiguang.verifysdk.api

interface PreLoginListener {
    fun onResult(code: Int, content: String?)
}
