/*
 * Builds the application's object graph from an AppModule: the application receives a dispatching
 * injector whose map has a single entry, FreeLessonVideoPlayerActivity, mapped to a provider of
 * that activity's subcomponent builder. Injecting such an activity creates a new subcomponent
 * seeded with the activity, which wires a presenter from the activity-derived data source, the
 * app-wide net watchdog and video player providers, and the activity itself as view. The builder
 * must receive an AppModule before build, and initialize must finish before any subcomponent is
 * created because the subcomponent reads the outer providers.
 */
package com.liulishuo.sprout.base;

import android.app.Activity;

import com.liulishuo.sprout.SproutApplication;
import com.liulishuo.sprout.SproutApplication_MembersInjector;
import com.liulishuo.sprout.freevideoplayer.FreeLessonVideoPlayerActivity;
import com.liulishuo.sprout.freevideoplayer.FreeLessonVideoPlayerActivity_MembersInjector;
import com.liulishuo.sprout.freevideoplayer.FreeVideoPlayerContract;
import com.liulishuo.sprout.freevideoplayer.FreeVideoPlayerDaggerModule_ProviderDataSourceFactory;
import com.liulishuo.sprout.freevideoplayer.FreeVideoPlayerPresenter;
import com.liulishuo.sprout.freevideoplayer.FreeVideoPlayerPresenter_Factory;
import com.liulishuo.sprout.freevideoplayer.IVideoPlayer;
import com.liulishuo.sprout.utils.INetWatchDog;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<ActivityModule_ProvideFreeVideoPlayerActivity.FreeLessonVideoPlayerActivitySubcomponent.Builder>
      freeLessonBuilderProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>> freeLessonInjectorFactoryProvider;

  private Provider<
          Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>>
      injectorFactoryMapProvider;

  private Provider<DispatchingAndroidInjector<Activity>> dispatchingInjector;

  private MembersInjector<SproutApplication> sproutApplicationMembersInjector;

  private Provider<INetWatchDog> netWatchDogProvider;

  private Provider<IVideoPlayer> videoPlayerProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Each get returns a new builder, so every activity injection starts from an unseeded builder.
    this.freeLessonBuilderProvider =
        new Factory<
            ActivityModule_ProvideFreeVideoPlayerActivity.FreeLessonVideoPlayerActivitySubcomponent
                .Builder>() {
          @Override
          public ActivityModule_ProvideFreeVideoPlayerActivity
                  .FreeLessonVideoPlayerActivitySubcomponent
                  .Builder
              get() {
            return new FreeLessonVideoPlayerActivitySubcomponentBuilder();
          }
        };
    // The raw cast works because the subcomponent builder extends AndroidInjector.Builder, which
    // is itself an AndroidInjector.Factory whose create seeds the instance and then builds.
    this.freeLessonInjectorFactoryProvider =
        (Provider) freeLessonBuilderProvider;

    // Sized for one entry; adding an activity needs another put and a matching builder provider.
    this.injectorFactoryMapProvider =
        MapProviderFactory.<Class<? extends Activity>, AndroidInjector.Factory<? extends Activity>>
                builder(1)
            .put(FreeLessonVideoPlayerActivity.class, freeLessonInjectorFactoryProvider)

            .build();
    this.dispatchingInjector = DispatchingAndroidInjector_Factory.create(injectorFactoryMapProvider);
    // Supplies the application with the dispatching injector, which looks up an injected
    // activity's class in the map above.
    this.sproutApplicationMembersInjector =
        SproutApplication_MembersInjector.create(dispatchingInjector);

    // Neither provider caches, so every presenter built receives whatever AppModule returns on
    // that call.
    this.netWatchDogProvider = AppModule_ProviderNetWatchFactory.create(builder.appModule);
    this.videoPlayerProvider = AppModule_ProviderVideoPLayerFactory.create(builder.appModule);

  }

  @Override
  public void inject(SproutApplication sproutApplication) {
    // Fills the application's injected members, which here is the dispatching activity injector.
    sproutApplicationMembersInjector.injectMembers(sproutApplication);
  }

  /**
   * Created fresh per activity injection; holds the activity until buildSubcomponent turns it into
   * an implementation.
   */
  private final class FreeLessonVideoPlayerActivitySubcomponentBuilder
      extends ActivityModule_ProvideFreeVideoPlayerActivity
          .FreeLessonVideoPlayerActivitySubcomponent.Builder {
    private FreeLessonVideoPlayerActivity activity;

    @Override
    public AndroidInjector build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(FreeLessonVideoPlayerActivity instance) {
      setActivity(instance);
    }

    /**
     * build goes through here, so injecting without seedInstance first fails with
     * IllegalStateException.
     */
    public ActivityModule_ProvideFreeVideoPlayerActivity.FreeLessonVideoPlayerActivitySubcomponent
        buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(
            FreeLessonVideoPlayerActivity.class.getCanonicalName() + " must be set");
      }
      return new FreeLessonVideoPlayerActivitySubcomponentImpl(this);
    }

    public void setActivity(FreeLessonVideoPlayerActivity activity) {
      // Rejects a null activity at seeding time rather than at build.
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  private final class FreeLessonVideoPlayerActivitySubcomponentImpl
      implements ActivityModule_ProvideFreeVideoPlayerActivity
          .FreeLessonVideoPlayerActivitySubcomponent {
    private Provider<FreeLessonVideoPlayerActivity> activityProvider;

    private Provider<FreeVideoPlayerContract.DataSource> dataSourceProvider;

    private Provider<FreeVideoPlayerContract.View> viewProvider;

    private Provider<FreeVideoPlayerPresenter> freeVideoPlayerPresenterProvider;

    private Provider<FreeVideoPlayerContract.Presenter> providerProvider;

    private MembersInjector<FreeLessonVideoPlayerActivity> freeLessonVideoPlayerActivityMembersInjector;

    private FreeLessonVideoPlayerActivitySubcomponentImpl(
        FreeLessonVideoPlayerActivitySubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final FreeLessonVideoPlayerActivitySubcomponentBuilder builder) {
      // Hands back the seeded activity on every get.
      this.activityProvider = InstanceFactory.create(builder.activity);
      this.dataSourceProvider =
          FreeVideoPlayerDaggerModule_ProviderDataSourceFactory.create(activityProvider);

      // Treats the activity as the presenter's view through a raw cast; DoubleCheck keeps the
      // first value it returns.
      this.viewProvider = DoubleCheck.provider((Provider) activityProvider);
      // The no-op members injector means the presenter gets nothing beyond what this factory
      // passes in.
      this.freeVideoPlayerPresenterProvider =
          FreeVideoPlayerPresenter_Factory.create(
              MembersInjectors.noOp(),
              dataSourceProvider,
              netWatchDogProvider,
              videoPlayerProvider,
              viewProvider);

      // DoubleCheck caches the first presenter, so one subcomponent, and thus one activity
      // injection, shares a single presenter.
      this.providerProvider = DoubleCheck.provider((Provider) freeVideoPlayerPresenterProvider);
      this.freeLessonVideoPlayerActivityMembersInjector =
          FreeLessonVideoPlayerActivity_MembersInjector.create(providerProvider);
    }

    @Override
    public void inject(FreeLessonVideoPlayerActivity freeLessonVideoPlayerActivity) {
      injectActivity(freeLessonVideoPlayerActivity);
    }

    public void injectActivity(FreeLessonVideoPlayerActivity activity) {
      freeLessonVideoPlayerActivityMembersInjector.injectMembers(activity);
    }
  }

  private static final class Builder implements AppComponent.Builder {
    private AppModule appModule;

    @Override
    public AppComponent.Builder appModule(AppModule module) {
      return setModule(module);
    }

    @Override
    public AppComponent build() {
      // An AppModule is required; build without it throws, and setModule rejects null.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public DaggerAppComponent.Builder setModule(AppModule module) {
      this.appModule = Preconditions.checkNotNull(module);
      return this;
    }
  }
}
