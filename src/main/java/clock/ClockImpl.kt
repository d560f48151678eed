/*
 * Any kind other than 13, not just 12, reads SystemClock.elapsedRealtime.
 */
package clock

import android.os.SystemClock

/** Kind 13 reads the wall clock, kind 12 the time since boot; both in milliseconds. */
class ClockImpl(val kind: Int) {
    fun getTime(): Long = if (kind == 13) System.currentTimeMillis() else SystemClock.elapsedRealtime()
}
