/*
 * Decides whether each SDK feature is on, using the internal flag map, where a true entry for a
 * feature name switches that feature off. Some checks also require internalApi.isEnabled() to be
 * true, so they report off when internalApi is null. The other checks look only at the flag, so
 * they report on when internalApi or its map is missing.
 */
package com.liulishuo.thanossdk.utils

import com.liulishuo.thanossdk.Features
import com.liulishuo.thanossdk.api.internalApi

class ControlFeatureStateUtils {
    companion object {

        /**
         * A true flag wins; otherwise isEnabled() must be exactly true, so a null internalApi
         * gives false.
         */
        fun isClientLogEnabled(): Boolean {
            return if (getFeatureFlag(internalApi?.getInternalFlagMap(), Features.ClientLog.name)) {
                false
            } else internalApi?.isEnabled() == true
        }

        fun isNetworkMetricsEnabled(): Boolean {
            return if (getFeatureFlag(internalApi?.getInternalFlagMap(), Features.NetworkMetrics.name)) {
                false
            } else internalApi?.isEnabled() == true
        }

        fun isClientErrorEnabled(): Boolean {
            return if (getFeatureFlag(internalApi?.getInternalFlagMap(), Features.ClientError.name)) {
                false
            } else internalApi?.isEnabled() == true
        }

        fun isWebViewPagePerformanceEnabled(): Boolean {
            // No isEnabled() check here, so this returns true even before internalApi exists.
            return !getFeatureFlag(
                internalApi?.getInternalFlagMap(),
                Features.WebViewPagePerformance.name
            )
        }

        fun isAppLaunchTimeEnabled(): Boolean {
            return !getFeatureFlag(internalApi?.getInternalFlagMap(), Features.AppLaunchTime.name)
        }

        fun isClientPagePerformanceEnabled(): Boolean {
            return !getFeatureFlag(
                internalApi?.getInternalFlagMap(),
                Features.ClientPagePerformance.name
            )
        }

        fun isClientAppStateEventEnabled(): Boolean {
            return !getFeatureFlag(internalApi?.getInternalFlagMap(), Features.ClientAppStateEvent.name)
        }

        fun isClientPageEventEnabled(): Boolean {
            return !getFeatureFlag(internalApi?.getInternalFlagMap(), Features.ClientPageEvent.name)
        }

        fun isClientActionEventEnabled(): Boolean {
            return !getFeatureFlag(internalApi?.getInternalFlagMap(), Features.ClientActionEvent.name)
        }

        /**
         * Same rule as the client log check: flag off first, then the overall enabled state.
         */
        fun isClientCustomPerformanceMetricsEnabled(): Boolean {

            return if (getFeatureFlag(
                    internalApi?.getInternalFlagMap(),
                    Features.ClientCustomPerformanceMetrics.name
                )
            ) {
                false
            } else internalApi?.isEnabled() == true
        }

        fun isNetworkDiagnosisReportEnabled() = !getFeatureFlag(
            internalApi?.getInternalFlagMap(),
            Features.NetworkDiagnosisReport.name
        )

        fun isWebSocketMetricsEnabled() =
            !getFeatureFlag(internalApi?.getInternalFlagMap(), Features.WebSocketMetrics.name)

        fun isClientCrashReportEnabled() =
            !getFeatureFlag(internalApi?.getInternalFlagMap(), Features.ClientCrashReport.name)

        /**
         * A missing map or key counts as false, meaning not switched off. Example: {"ClientLog":
         * true} makes isClientLogEnabled false, while {"ClientLog": false} falls through to
         * isEnabled(). Keys are the Features enum names.
         */
        private fun getFeatureFlag(map: HashMap<String, Boolean>?, key: String): Boolean {
            return map?.get(key) ?: false
        }
    }
}
