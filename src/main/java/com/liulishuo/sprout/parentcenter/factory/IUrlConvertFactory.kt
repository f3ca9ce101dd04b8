/*
 * Declares how a numeric type code and a source URL are turned into a destination URL string.
 */
package com.liulishuo.sprout.parentcenter.factory

interface IUrlConvertFactory {
    fun convertUrl(type: Int, originUrl: String): String
}
