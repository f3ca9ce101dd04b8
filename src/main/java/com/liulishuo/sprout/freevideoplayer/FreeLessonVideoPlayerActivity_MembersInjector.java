/*
 * Fills the presenter field of a FreeLessonVideoPlayerActivity from a Dagger provider;
 * injectMembers and injectActivity do the same work, so callers may use either.
 */
package com.liulishuo.sprout.freevideoplayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FreeLessonVideoPlayerActivity_MembersInjector
        implements MembersInjector<FreeLessonVideoPlayerActivity> {
    private final Provider<FreeVideoPlayerContract.Presenter> presenterProvider;

    public FreeLessonVideoPlayerActivity_MembersInjector(Provider<FreeVideoPlayerContract.Presenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<FreeLessonVideoPlayerActivity> create(Provider<FreeVideoPlayerContract.Presenter> presenterProvider) {
        return new FreeLessonVideoPlayerActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(FreeLessonVideoPlayerActivity instance) {
        injectActivity(instance);
    }

    /**
     * A null activity throws NullPointerException; otherwise the provider is asked again on every
     * call, so injecting twice sets the field to whatever the provider returns the second time.
     */
    public void injectActivity(FreeLessonVideoPlayerActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.presenter = this.presenterProvider.get();
        }
    }
}
