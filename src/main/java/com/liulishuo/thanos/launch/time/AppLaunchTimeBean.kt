/*
 * Holds one shared set of launch timestamps, one field for each launch phase. Any code can read
 * the fields, but writes go only through the chained with* setters or reset. Every field starts at
 * 0, and callers treat 0 as "not recorded". reset puts all six fields back to 0 so the next launch
 * starts clean.
 */
package com.liulishuo.thanos.launch.time

object AppLaunchTimeBean {
    var launchStartTime: Long = 0
        private set
    var initializeEndTime: Long = 0
        private set
    var createEndTime: Long = 0
        private set
    var activityStartTime: Long = 0
        private set
    var pageLoadEndTime: Long = 0
        private set
    var hotStartTime: Long = 0
        private set

    /**
     * Each with* setter overwrites its field and returns the same object so calls can chain. A
     * second call for the same phase replaces the earlier value.
     */
    fun withLaunchStartTime(launchStartTime: Long): AppLaunchTimeBean {
        this.launchStartTime = launchStartTime
        return this
    }

    fun withInitializeEndTime(initializeEndTime: Long): AppLaunchTimeBean {
        this.initializeEndTime = initializeEndTime
        return this
    }

    fun withCreateEndTime(createEndTime: Long): AppLaunchTimeBean {
        this.createEndTime = createEndTime
        return this
    }

    fun withActivityStartTime(activityStartTime: Long): AppLaunchTimeBean {
        this.activityStartTime = activityStartTime
        return this
    }

    fun withPageLoadEndTime(pageLoadEndTime: Long): AppLaunchTimeBean {
        this.pageLoadEndTime = pageLoadEndTime
        return this
    }

    fun withHotStartTime(hotStartTime: Long): AppLaunchTimeBean {
        this.hotStartTime = hotStartTime
        return this
    }

    fun reset(): AppLaunchTimeBean {
        launchStartTime = 0
        initializeEndTime = 0
        createEndTime = 0
        activityStartTime = 0
        pageLoadEndTime = 0
        hotStartTime = 0
        return this
    }
}
