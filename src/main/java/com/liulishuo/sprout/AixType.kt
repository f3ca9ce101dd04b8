/*
 * Enumerates the four Aix values; no behavior is attached to them.
 */
package com.liulishuo.sprout

enum class AixType {
    Aix,
    TrialAix,
    OldAix,
    NotExistAix
}
