/*
 * Supplies app-wide dependencies, all built from the application instance passed in at
 * construction.
 */
package com.liulishuo.sprout.base

import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.freevideoplayer.IVideoPlayer
import com.liulishuo.sprout.freevideoplayer.LingoPlayerFactory
import com.liulishuo.sprout.freevideoplayer.StaticVideoPlayer
import com.liulishuo.sprout.utils.INetWatchDog
import com.liulishuo.sprout.utils.NetWatchdog
import dagger.Module
import dagger.Provides

@Module
class AppModule(private val application: SproutApplication) {
    @Provides
    fun provideApplication(): SproutApplication = application

    @Provides
    fun provideVideoPlayer(): IVideoPlayer {
        // This provider has no scope, so every injection calls initialize with a new
        // LingoPlayerFactory, always before requireInstance.
        StaticVideoPlayer.initialize(LingoPlayerFactory(application))
        return StaticVideoPlayer.requireInstance()
    }

    @Provides
    fun provideNetWatchDog(): INetWatchDog = NetWatchdog.getInstance()
}
