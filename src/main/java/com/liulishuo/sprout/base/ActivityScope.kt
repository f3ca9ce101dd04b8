/*
 * A runtime Dagger scope whose bindings get one instance per activity subcomponent.
 */
package com.liulishuo.sprout.base

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented

@MustBeDocumented
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
