/*
 * Assigns SproutApplication's actInjector field from a Provider of the Activity
 * DispatchingAndroidInjector. The Provider is fetched once per injection, and create and the
 * constructor both just capture it.
 */
package com.liulishuo.sprout;

import android.app.Activity;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class SproutApplication_MembersInjector implements MembersInjector<SproutApplication> {
  private final Provider<DispatchingAndroidInjector<Activity>> dispatchingInjectorProvider;

  public SproutApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> dispatchingInjectorProvider) {
    this.dispatchingInjectorProvider = dispatchingInjectorProvider;
  }

  public static MembersInjector<SproutApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> dispatchingInjectorProvider) {
    return new SproutApplication_MembersInjector(dispatchingInjectorProvider);
  }

  @Override
  public void injectMembers(SproutApplication instance) {
    injectApplication(instance);
  }

  /**
   * Throws NullPointerException on a null instance; otherwise calls the provider's get() on each
   * injection, so the field receives whatever instance the provider supplies at that moment.
   */
  public void injectApplication(SproutApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.actInjector = dispatchingInjectorProvider.get();
  }
}
