/*
 * Each get call reaches the stored AppModule for a new provideNetWatchDog result; nothing is
 * cached here, so any sharing depends on the module.
 */
package com.liulishuo.sprout.base;

import com.liulishuo.sprout.utils.INetWatchDog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies INetWatchDog from AppModule.provideNetWatchDog.
 */
public final class AppModule_ProviderNetWatchFactory implements Factory<INetWatchDog> {
  private final AppModule module;

  public AppModule_ProviderNetWatchFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public INetWatchDog get() {
    return provideNetWatchDog();
  }

  public INetWatchDog provideNetWatchDog() {
    // A null from the module fails here with the message below instead of reaching injected code.
    return Preconditions.checkNotNull(
        module.provideNetWatchDog(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<INetWatchDog> create(AppModule module) {
    return new AppModule_ProviderNetWatchFactory(module);
  }
}
