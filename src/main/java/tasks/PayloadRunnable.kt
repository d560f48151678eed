/*
 * Delivers a result later, on whichever thread runs it.
 */
package tasks

import android.graphics.Typeface
import io.flutter.plugin.platform.k_2

/** Hands [payload] to [callback]; kind 1 is a retrieved typeface. */
class PayloadRunnable(val callback: k_2, val kind: Int, val payload: Any?) : Runnable {
    /**
     * A payload under kind 1 that is not a Typeface fails the cast.
     */
    override fun run() = when (kind) {
        1 -> callback.onTypefaceRetrieved(payload as Typeface)
        else -> throw IllegalStateException("Unknown payload kind $kind")
    }
}
