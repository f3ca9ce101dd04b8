/*
 * get delegates to provideVideoPlayer, which calls the wrapped AppModule on every request;
 * DaggerAppComponent uses create to feed this into the presenter's factory.
 */
package com.liulishuo.sprout.base;

import com.liulishuo.sprout.freevideoplayer.IVideoPlayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies IVideoPlayer from AppModule.provideVideoPlayer.
 */
public final class AppModule_ProviderVideoPLayerFactory implements Factory<IVideoPlayer> {
  private final AppModule module;

  public AppModule_ProviderVideoPLayerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public IVideoPlayer get() {
    return provideVideoPlayer();
  }

  public IVideoPlayer provideVideoPlayer() {
    // Null from the module throws here with this message, so callers of get never see null.
    return Preconditions.checkNotNull(
        module.provideVideoPlayer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IVideoPlayer> create(AppModule module) {
    return new AppModule_ProviderVideoPLayerFactory(module);
  }
}
