package com.liulishuo.cert_pinner

import com.liulishuo.thanossdk.api.getApi

/**
 * Reports a pinning failure to the monitoring SDK: the default failure handler of
 * [CertKeyPinnerApi.init], so refused chains show up in the monitoring backend.
 */
fun PinningFailure.reportToThanos() {
    getApi().reportError("cert_pinner", 1, "pinning failed for $host: ${peerPins.joinToString()}")
}
