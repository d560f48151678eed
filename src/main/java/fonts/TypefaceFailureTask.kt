/*
 * Holds the callback and the code until run passes the code on.
 */
package fonts

import io.flutter.plugin.platform.k_2

/** Tells [callback] that a font request failed with [code]. */
class TypefaceFailureTask(val callback: k_2, val code: Int) : Runnable {
    override fun run() = callback.onTypefaceRequestFailed(code)
}
