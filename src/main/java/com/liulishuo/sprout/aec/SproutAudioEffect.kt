/*
 * Reports whether the device lists an echo cancellation effect by scanning AudioEffect
 * descriptors.
 */
package com.liulishuo.sprout.aec

import android.media.audiofx.AudioEffect
import java.util.UUID

object SproutAudioEffect {

    private val effectUuid = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b")

    fun isAecAvailable(): Boolean {
        return matchesAecDescriptor(AudioEffect.EFFECT_TYPE_AEC, effectUuid)
    }

    fun hasAecEffect(): Boolean {
        return matchesAecDescriptor(AudioEffect.EFFECT_TYPE_AEC, null)
    }

    /**
     * Only the first descriptor of the given type is checked. With uuid null, any such descriptor
     * gives true; otherwise its uuid must differ from uuid.
     */
    private fun matchesAecDescriptor(type: UUID, uuid: UUID?): Boolean {
        queryDescriptors()?.forEach { descriptor ->
            if (descriptor.type == type) {
                return descriptor.uuid != uuid
            }
        }
        return false
    }

    private var descriptorCache: Array<AudioEffect.Descriptor>? = null

    private fun queryDescriptors(): Array<AudioEffect.Descriptor>? {
        if (descriptorCache != null) {
            return descriptorCache
        }
        // A null result leaves the cache empty, so the next call queries again.
        descriptorCache = AudioEffect.queryEffects()
        return descriptorCache
    }
}
