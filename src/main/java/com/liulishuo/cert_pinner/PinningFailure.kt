package com.liulishuo.cert_pinner

/**
 * A chain for [host] that carried none of the keys pinned for it. [peerPins] are the SHA-256 pins
 * of the chain's keys, so equal failures compare equal and can be reported once.
 */
data class PinningFailure(val host: String, val peerPins: List<String>)
