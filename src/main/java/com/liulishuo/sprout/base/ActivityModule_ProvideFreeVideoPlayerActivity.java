/*
 * Declares the per-activity injector for FreeLessonVideoPlayerActivity: the subcomponent's builder
 * is bound into the activity-class map as an AndroidInjector.Factory, so the dispatching injector
 * can build a fresh subcomponent, using FreeVideoPlayerDaggerModule under ActivityScope, for each
 * activity it injects.
 */
package com.liulishuo.sprout.base;

import android.app.Activity;

import com.liulishuo.sprout.freevideoplayer.FreeLessonVideoPlayerActivity;
import com.liulishuo.sprout.freevideoplayer.FreeVideoPlayerDaggerModule;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = ActivityModule_ProvideFreeVideoPlayerActivity.FreeLessonVideoPlayerActivitySubcomponent.class)
public abstract class ActivityModule_ProvideFreeVideoPlayerActivity {
    /**
     * Private so the abstract module is never instantiated; Dagger only reads its annotations.
     */
    private ActivityModule_ProvideFreeVideoPlayerActivity() {
    }

    @ActivityKey(FreeLessonVideoPlayerActivity.class)
    @Binds
    @IntoMap
    abstract AndroidInjector.Factory<? extends Activity> bindActivityInjectorFactory(FreeLessonVideoPlayerActivitySubcomponent.Builder builder);

    @Subcomponent(modules = {FreeVideoPlayerDaggerModule.class})
    @ActivityScope
    public interface FreeLessonVideoPlayerActivitySubcomponent extends AndroidInjector<FreeLessonVideoPlayerActivity> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<FreeLessonVideoPlayerActivity> {

        }
    }

}
