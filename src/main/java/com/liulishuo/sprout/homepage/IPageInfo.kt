/*
 * Lets a page report its title, which may be null.
 */
package com.liulishuo.sprout.homepage

interface IPageInfo {
    fun getPageTitle(): String?
}
