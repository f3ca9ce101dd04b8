/*
 * Lets a page signal that its data has finished loading.
 */
package com.liulishuo.thanos.performance

interface ThanosDataLoadable {

    fun markDataLoaded() {
        PagePerformCollection.markDataLoaded(this)
    }
}
