/*
 * Registers FreeLessonVideoPlayerActivity with Dagger's Android injector. It gets its own
 * activity-scoped subcomponent, which includes FreeVideoPlayerDaggerModule.
 */
package com.liulishuo.sprout.base

import com.liulishuo.sprout.freevideoplayer.FreeLessonVideoPlayerActivity
import com.liulishuo.sprout.freevideoplayer.FreeVideoPlayerDaggerModule
import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
abstract class ActivityModule {
    @ContributesAndroidInjector(modules = [FreeVideoPlayerDaggerModule::class])
    @ActivityScope
    abstract fun contributeFreeLessonVideoPlayerActivity(): FreeLessonVideoPlayerActivity
}
