package cn.telrenix.im.livekit

import com.chat.base.config.ServiceNode
import java.net.URI

internal fun callRtcEndpoints(address: String): List<String> {
    val uri = URI(address.trim())
    require(uri.scheme in setOf("wss", "https") && uri.rawUserInfo == null && uri.rawFragment == null)
    require(uri.port == -1 || uri.port == 443)
    val host = uri.host?.lowercase()
    require(host in setOf("sfu.alpha.example", "sfu.beta.example", "sfu.gamma.example"))
    val portSuffix = if (uri.port == 443) ":443" else ""
    val path = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    // Any allowed host maps to the node's RTC origin, keeping an explicit :443, the path and the
    // query.
    return listOf(ServiceNode.current().defaultRtc + portSuffix + path)
}
