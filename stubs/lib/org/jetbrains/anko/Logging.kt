// Stand-in for Anko commons' logging (AnkoLogger and its info/debug/error calls): Anko is served by no
// registry here. Messages go to android.util.Log under the logger's tag, as Anko does.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    Log.i(loggerTag, message.toString(), thr)
}

inline fun AnkoLogger.info(message: () -> Any?) {
    Log.i(loggerTag, message().toString())
}

fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) {
    Log.d(loggerTag, message.toString(), thr)
}

fun AnkoLogger.error(message: Any?, thr: Throwable? = null) {
    Log.e(loggerTag, message.toString(), thr)
}
