package cn.telrenix.im.livekit

import java.net.URI

internal fun callRtcEndpoints(address: String): List<String> {
    val uri = URI(address.trim())
    require(uri.scheme in setOf("wss", "https") && uri.rawUserInfo == null && uri.rawFragment == null)
    require(uri.port == -1 || uri.port == 443)
    val host = uri.host?.lowercase()
    require(host in setOf("rtc-one.example", "rtc-two.example", "rtc-three.example"))
    val portSuffix = if (uri.port == 443) ":443" else ""
    val path = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    // Any allowed host maps to rtc-three.example, keeping an explicit :443, the path and the
    // query.
    return listOf("wss://rtc-three.example$portSuffix$path")
}
