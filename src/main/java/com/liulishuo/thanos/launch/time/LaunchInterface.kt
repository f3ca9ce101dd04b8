/*
 * Callbacks for the launch phases, each given that phase's timestamp.
 */
package com.liulishuo.thanos.launch.time

interface LaunchInterface {
    fun onColdLaunchStart(timestamp: Long)
    fun onInitializeDone(timestamp: Long)
    fun onCreateDone(timestamp: Long)
}
