/*
 * Holds the token and picks WebSocket gate URLs; while useUat is true, which is the default, every
 * getter returns the uat host.
 */
package app.config

object EnvConfig {
    var token: String? = null
    var useUat =true

    @JvmStatic
    fun getGateUrl():String{
        return if(useUat)
            "wss://uat.stream.example/ws/gate"
        else "wss://stream.example/ws/gate"
    }

    @JvmStatic
    fun getDanmuGateUrl():String{
        return if(useUat)
            "wss://uat.stream.example/ws/danmu-gate"
        else "wss://stream.example/ws/danmu-gate"
    }

    @JvmStatic
    fun getVodGateUrl():String{
        return if(useUat)
            "wss://uat.stream.example/ws/vod-gate"
        else "wss://stream.example/ws/vod-gate"
    }
}
