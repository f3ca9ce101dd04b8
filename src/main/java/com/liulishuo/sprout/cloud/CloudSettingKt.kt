/*
 * Builds a new CloudSetting on every call; @Synchronized serializes callers.
 */
package com.liulishuo.sprout.cloud

import android.content.Context

@Synchronized
fun Context.cloudSetting(path: String, userUUID: String, cloudType: CloudSetting.CloudType): ICloudSetting {
    return CloudSetting(this, path, userUUID, cloudType)
}
