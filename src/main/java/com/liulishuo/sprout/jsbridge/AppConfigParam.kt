/*
 * Holds the config key sent from JavaScript; a null or empty key means no specific lookup.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class AppConfigParam(
    var key: String?
) : SPKeepable
