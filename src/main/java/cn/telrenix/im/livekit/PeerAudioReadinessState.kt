/*
 * Pairs two flags: whether the peer is present, and whether its remote audio is subscribed.
 */
package cn.telrenix.im.livekit

data class PeerAudioReadinessState(val peerPresent: Boolean, val remoteAudioSubscribed: Boolean)
