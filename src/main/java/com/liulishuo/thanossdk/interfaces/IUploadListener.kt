/*
 * Internal single-method callback that receives a ThanosNetwork instance on upload.
 */
package com.liulishuo.thanossdk.interfaces

import com.liulishuo.thanossdk.network.ThanosNetwork

internal interface IUploadListener {
    fun onUploaded(network: ThanosNetwork)
}
