/*
 * Holds the call timeouts, the recovery limit, an on switch and a revision label. from builds a
 * policy from a JSON object and falls back to each default key by key.
 */
package cn.telrenix.im.livekit

import com.alibaba.fastjson.JSONObject

/**
 * The call stability knobs the server sends in the app config (call_stability); a missing value
 * keeps its default.
 */
class CallStabilityPolicy(
    val enabled: Boolean = true,
    val maxRecoveries: Int = 2,
    val audioWaitMs: Long = 8_000,
    val connectTimeoutMs: Long = 15_000,
    val reconnectTimeoutMs: Long = 20_000,
    val peerRepairTimeoutMs: Long = 2_000,
    val lifecycleTimeoutMs: Long = 5_000,
    val revision: String = "default",
) {
    companion object {
        /**
         * A null config gives all defaults. Otherwise a missing enabled key reads as 0 and false,
         * so enabled becomes false, not true; an enabled of 1 or true turns it on. Other missing
         * keys keep their defaults. For example, {"max_recoveries":3} gives maxRecoveries 3,
         * enabled false and every timeout at its default.
         */
        fun from(config: JSONObject?): CallStabilityPolicy {
            if (config == null) return CallStabilityPolicy()
            val defaults = CallStabilityPolicy()
            return CallStabilityPolicy(
                enabled = config.getIntValue("enabled") == 1 || config.getBooleanValue("enabled"),
                maxRecoveries = config.getInteger("max_recoveries") ?: defaults.maxRecoveries,
                audioWaitMs = config.getLong("audio_wait_ms") ?: defaults.audioWaitMs,
                connectTimeoutMs = config.getLong("connect_timeout_ms") ?: defaults.connectTimeoutMs,
                reconnectTimeoutMs = config.getLong("reconnect_timeout_ms") ?: defaults.reconnectTimeoutMs,
                peerRepairTimeoutMs = config.getLong("peer_repair_timeout_ms") ?: defaults.peerRepairTimeoutMs,
                lifecycleTimeoutMs = config.getLong("lifecycle_timeout_ms") ?: defaults.lifecycleTimeoutMs,
                revision = config.getString("revision") ?: defaults.revision,
            )
        }
    }
}
