/*
 * Wraps one AppModule so each get call asks the module again for the application, with no caching,
 * and rejects a null result.
 */
package com.liulishuo.sprout.base;

import com.liulishuo.sprout.SproutApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies SproutApplication from AppModule.provideApplication.
 */
public final class AppModule_ProviderApplicationFactory implements Factory<SproutApplication> {
  private final AppModule module;

  public AppModule_ProviderApplicationFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SproutApplication get() {
    return provideApplication();
  }

  public SproutApplication provideApplication() {
    // Throws with the given message when the module returns null, since the binding is not marked
    // Nullable.
    return Preconditions.checkNotNull(
        module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SproutApplication> create(AppModule module) {
    return new AppModule_ProviderApplicationFactory(module);
  }
}
