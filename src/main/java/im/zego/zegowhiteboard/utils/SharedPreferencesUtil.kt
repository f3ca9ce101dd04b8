/*
 * Saves and reads two asset paths, one for a regular font and one for a bold font, in a private
 * SharedPreferences file named ENV_SETTING. setApplicationContext must run before any other call.
 * Because context is lateinit, reading it earlier throws UninitializedPropertyAccessException.
 */
package im.zego.zegowhiteboard.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil {

    companion object {
        private lateinit var context: Context
        private val env = "ENV_SETTING"
        fun setApplicationContext(applicationContext: Context) {
            context = applicationContext
        }

        private fun getSharedPreferences(spFileName: String): SharedPreferences {
            //返回一个SharedPreferences实例，指定操作哪一个文件名
            return context.getSharedPreferences(spFileName, Context.MODE_PRIVATE)
        }


        @JvmStatic
        fun setCustomFontFromAsset(regularAssetPath: String ,boldAssetPath:String) {
            val sharedPreferences = getSharedPreferences(env)
            // These are two separate edits, and each is applied asynchronously.
            sharedPreferences.edit().putString("regularAssetPath",regularAssetPath).apply()
            sharedPreferences.edit().putString("boldAssetPath",boldAssetPath).apply()
        }

        @JvmStatic
        fun getCustomBoldFontFromAsset(): String {
            // If no path was saved, the non-null default "" is returned, so the !! holds for a
            // missing key.
            return getSharedPreferences(env).getString("boldAssetPath","")!!

        }

        @JvmStatic
        fun getCustomRegularFontFromAsset(): String {
            return getSharedPreferences(env).getString("regularAssetPath","")!!
        }
    }

}
