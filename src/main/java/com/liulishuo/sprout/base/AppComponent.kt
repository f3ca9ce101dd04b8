/*
 * The root singleton Dagger graph, combining Android support injection, AppModule and
 * ActivityModule. AppModule takes the application in its constructor, so the builder must receive
 * it before build().
 */
package com.liulishuo.sprout.base

import com.liulishuo.sprout.SproutApplication
import dagger.Component
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Singleton

/**
 * 只能从Application 中注入依赖
 */
@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class, ActivityModule::class])
interface AppComponent {
    fun inject(app: SproutApplication)

    @Component.Builder
    interface Builder {
        fun build(): AppComponent
        fun appModule(module: AppModule): Builder
    }
}
