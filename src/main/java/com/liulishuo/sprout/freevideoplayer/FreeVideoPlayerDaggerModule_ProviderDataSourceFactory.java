/*
 * Dagger factory that makes a data source by passing the activity from activityProvider to
 * FreeVideoPlayerDaggerModule.provideDataSource; get() and provideDataSource() follow the same
 * path.
 */
package com.liulishuo.sprout.freevideoplayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FreeVideoPlayerDaggerModule_ProviderDataSourceFactory
        implements Factory<FreeVideoPlayerContract.DataSource> {
    private final Provider<FreeLessonVideoPlayerActivity> activityProvider;

    public FreeVideoPlayerDaggerModule_ProviderDataSourceFactory(Provider<FreeLessonVideoPlayerActivity> activityProvider) {
        this.activityProvider = activityProvider;
    }

    @Override
    public FreeVideoPlayerContract.DataSource get() {
        return provideDataSource();
    }

    /**
     * The activity is fetched and a new data source is built on every call; a null from the module
     * becomes a NullPointerException with the given message instead of being returned.
     */
    public FreeVideoPlayerContract.DataSource provideDataSource() {
        return Preconditions.checkNotNull(
                FreeVideoPlayerDaggerModule.provideDataSource(activityProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<FreeVideoPlayerContract.DataSource> create(Provider<FreeLessonVideoPlayerActivity> activityProvider) {
        return new FreeVideoPlayerDaggerModule_ProviderDataSourceFactory(activityProvider);
    }
}
