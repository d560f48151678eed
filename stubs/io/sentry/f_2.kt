// Stand-in for Sentry's f_2 reporting helpers: they log the message and return.
package io.sentry

import android.util.Log

object f_2 {
    @JvmStatic
    fun a(message: String) {
        Log.w("f_2", message)
    }

    @JvmStatic
    fun c(message: String) {
        Log.w("f_2", message)
    }
}
