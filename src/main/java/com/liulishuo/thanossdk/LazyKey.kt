/*
 * Key that forwards put and retrieve to its key property, so implementers such as Features can
 * supply the real key lazily.
 */
package com.liulishuo.thanossdk

import com.liulishuo.thanossdk.api.getInternalApi

internal interface LazyKey<V>: Key<V> {

    val key: Key<V>

    override fun put(editor: ThanosConfig.Editor, newValue: V?) {
        // Feature switch values are also mirrored into InternalApi's flag map
        if (this is Features && newValue is Boolean) {
            getInternalApi()?.getInternalFlagMap()?.put(this.name, newValue)
        }
        // The config write happens even when no InternalApi exists.
        key.put(editor, newValue)
    }

    override fun retrieve(config: ThanosConfig?): V {
        return key.retrieve(config)
    }
}
