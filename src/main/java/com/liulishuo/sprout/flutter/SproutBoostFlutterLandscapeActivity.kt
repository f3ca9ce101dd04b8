package com.liulishuo.sprout.flutter

import android.content.Context
import android.content.Intent

/**
 * The landscape variant of [SproutBoostFlutterActivity]: a class of its own so that the manifest
 * can fix its orientation, used for the routes PageRouter marks as landscape.
 */
class SproutBoostFlutterLandscapeActivity : SproutBoostFlutterActivity() {
    companion object {
        /** A builder whose intents open this activity in landscape. */
        fun createLandscapeEngineIntentBuilder(): NewEngineIntentBuilder {
            return NewEngineIntentBuilder(SproutBoostFlutterLandscapeActivity::class.java)
                .setLandscape(true)
        }

        fun createDefaultIntent(launchContext: Context): Intent {
            return createLandscapeEngineIntentBuilder().build(launchContext)
        }
    }
}
