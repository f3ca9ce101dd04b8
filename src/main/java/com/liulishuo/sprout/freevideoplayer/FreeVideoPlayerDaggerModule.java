/*
 * Dagger module for the free video screen: binds the activity as the View and
 * FreeVideoPlayerPresenter as the Presenter in activity scope, and builds a data source fed from
 * the launch intent.
 */
package com.liulishuo.sprout.freevideoplayer;

import com.liulishuo.sprout.base.ActivityScope;
import com.liulishuo.sprout.base.CommonApi;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;

@Module
public abstract class FreeVideoPlayerDaggerModule {

    @ActivityScope
    @Binds
    public abstract FreeVideoPlayerContract.View bindView(
            FreeLessonVideoPlayerActivity freeVideoPlayerActivity);

    @ActivityScope
    @Binds
    public abstract FreeVideoPlayerContract.Presenter bindPresenter(
            FreeVideoPlayerPresenter presenter);

    @Provides
    public static FreeVideoPlayerContract.DataSource provideDataSource(
            final FreeLessonVideoPlayerActivity activity) {
        // This binding is unscoped, so each request makes a new data source; the lambda reads the
        // intent only when it is called, not when the data source is built.
        return new FreeVideoDataSource(() -> getVideoInfo(activity));
    }

    private static CommonApi.VideoInfo getVideoInfo(final FreeLessonVideoPlayerActivity freeLessonVideoPlayerActivity) {
        return (CommonApi.VideoInfo) freeLessonVideoPlayerActivity.getIntent().getSerializableExtra("videoInfo");
    }
}
