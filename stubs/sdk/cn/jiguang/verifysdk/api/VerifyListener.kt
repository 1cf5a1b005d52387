// Stand-in for JVerification's VerifyListener (cn.jiguang.verifysdk.api): answer to loginAuth (code,
// login token or error text, operator). The stand-in JVerificationInterface calls it later, on the
// main thread.
package cn.jiguang.verifysdk.api

interface VerifyListener {
    fun onResult(code: Int, content: String, operator: String?)
}
