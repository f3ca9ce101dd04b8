/*
 * Sends debug and error logs to the ILogger passed to setLogger, or to android.util.Log until one
 * is set. Each later setLogger call replaces the target for all following calls.
 */
package com.liulishuo.flutter_dynamic_library.log

import android.util.Log

object DLogger : ILogger{
    private var logger: ILogger? = null
    fun setLogger(logger: ILogger) {
        this.logger = logger
    }
    override fun d(tag: String, message: String) {
        if(logger == null){
            Log.d(tag, message)
        }else{
            logger?.d(tag,message)
        }
    }

    /**
     * The same as [d]; the downloader and parser log under this name.
     */
    fun debug(tag: String, message: String) {
        d(tag, message)
    }

    override fun e(tag: String, message: String, e: Throwable) {
        if(logger == null){
            Log.e(tag , message , e )
        }else{
            logger?.e(tag,message,e)
        }
    }
}
