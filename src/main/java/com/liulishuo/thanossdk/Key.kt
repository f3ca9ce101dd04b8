/*
 * Typed config entry that writes through an Editor and reads from a possibly null config.
 */
package com.liulishuo.thanossdk

interface Key<V> {

    fun put(editor: ThanosConfig.Editor, newValue: V?)

    fun retrieve(config: ThanosConfig?): V
}
