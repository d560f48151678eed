// Stand-in for the engine's k_2: a small holder (a, b) that also serves as a font request callback.
package io.flutter.plugin.platform

import android.graphics.Typeface

open class k_2(@JvmField val a: Int, @JvmField val b: Any?) {
    fun get(): Any? = b

    open fun onTypefaceRetrieved(typeface: Typeface) {}

    open fun onTypefaceRequestFailed(reason: Int) {}
}
