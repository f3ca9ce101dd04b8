/*
 * Holds the button id string returned as a creation result.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.jsonparse.StrictKeeppable

data class CreateResult(
    val buttonId: String
) : StrictKeeppable
