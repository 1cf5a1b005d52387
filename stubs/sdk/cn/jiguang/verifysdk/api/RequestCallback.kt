// Stand-in for JVerification's RequestCallback (cn.jiguang.verifysdk.api): generic answer to a
// request such as dismissLoginAuthActivity. The stand-in calls it later, on the main thread.
package cn.jiguang.verifysdk.api

interface RequestCallback<T> {
    fun onResult(code: Int, content: T)
}
