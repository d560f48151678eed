// Stand-in for Sentry's a_2 reporting helpers: they log the message and return.
package io.sentry.util

import android.util.Log

object a_2 {
    @JvmStatic
    fun j(message: String) {
        Log.w("a_2", message)
    }

    @JvmStatic
    fun u(value: Any?, prefix: String) {
        Log.w("a_2", prefix + value)
    }
}
