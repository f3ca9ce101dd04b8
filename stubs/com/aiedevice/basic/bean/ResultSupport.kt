// Stand-in for the aiedevice SDK's ResultSupport: the vendor SDK is not served by any registry.
package com.aiedevice.basic.bean

/**
 * A cloud reply: [data] is the payload as JSON text, and [getModel] gives one named part of the
 * reply. The stand-in SDK answers every call with an error, so it never makes one.
 */
class ResultSupport(val data: String?, private val models: Map<String, Any?> = emptyMap()) {
    fun getModel(name: String): Any? = models[name]
}
