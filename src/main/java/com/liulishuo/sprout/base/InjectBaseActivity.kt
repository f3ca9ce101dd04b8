/*
 * Injects before super.onCreate, so injected fields are ready when BaseActivity calls initData and
 * initView.
 */
package com.liulishuo.sprout.base

import android.os.Bundle
import dagger.android.AndroidInjection

abstract class InjectBaseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
    }
}
