/*
 * Carries a single button identifier string as parameters.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.jsonparse.StrictKeeppable

data class RefParams(val buttonId: String) : StrictKeeppable
