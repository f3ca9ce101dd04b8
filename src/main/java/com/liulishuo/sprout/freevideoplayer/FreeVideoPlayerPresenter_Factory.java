/*
 * Builds FreeVideoPlayerPresenter instances for Dagger, holding one provider per constructor
 * argument plus a members injector; every get() constructs a fresh presenter and runs field
 * injection on it before handing it back. The factory keeps no instance, so two get() calls give
 * two presenters.
 */
package com.liulishuo.sprout.freevideoplayer;

import com.liulishuo.sprout.utils.INetWatchDog;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class FreeVideoPlayerPresenter_Factory implements Factory<FreeVideoPlayerPresenter> {
    private final MembersInjector<FreeVideoPlayerPresenter> membersInjector;
    private final Provider<FreeVideoPlayerContract.DataSource> dataSourceProvider;
    private final Provider<INetWatchDog> netWatchDogProvider;
    private final Provider<IVideoPlayer> videoPlayerProvider;
    private final Provider<FreeVideoPlayerContract.View> viewProvider;

    public FreeVideoPlayerPresenter_Factory(MembersInjector<FreeVideoPlayerPresenter> membersInjector, Provider<FreeVideoPlayerContract.DataSource> dataSourceProvider, Provider<INetWatchDog> netWatchDogProvider, Provider<IVideoPlayer> videoPlayerProvider, Provider<FreeVideoPlayerContract.View> viewProvider) {
        this.membersInjector = membersInjector;
        this.dataSourceProvider = dataSourceProvider;
        this.netWatchDogProvider = netWatchDogProvider;
        this.videoPlayerProvider = videoPlayerProvider;
        this.viewProvider = viewProvider;
    }

    @Override
    public FreeVideoPlayerPresenter get() {
        return newInstance();
    }

    /**
     * Providers are asked in constructor order (data source, network watchdog, video player,
     * view), each once per call; the members injector then fills the injectable fields of the new
     * object, and that same object is returned.
     */
    public FreeVideoPlayerPresenter newInstance() {
        return MembersInjectors.injectMembers(membersInjector, new FreeVideoPlayerPresenter(dataSourceProvider.get(), netWatchDogProvider.get(), videoPlayerProvider.get(), viewProvider.get()));
    }

    public static Factory<FreeVideoPlayerPresenter> create(MembersInjector<FreeVideoPlayerPresenter> membersInjector, Provider<FreeVideoPlayerContract.DataSource> dataSourceProvider, Provider<INetWatchDog> netWatchDogProvider, Provider<IVideoPlayer> videoPlayerProvider, Provider<FreeVideoPlayerContract.View> viewProvider) {
        return new FreeVideoPlayerPresenter_Factory(membersInjector, dataSourceProvider, netWatchDogProvider, videoPlayerProvider, viewProvider);
    }
}
