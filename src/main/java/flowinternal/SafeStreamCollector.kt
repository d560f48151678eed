/*
 * Guards a collector with a flag. emit checks the flag first: once releaseIntercepted has been
 * called it throws IllegalStateException, and until then it passes each value straight through.
 */
package flowinternal

import flow.StreamCollector
import kotlin.coroutines.CoroutineContext

/** Forwards to [collector] until released; an emit after that is refused. */
class SafeStreamCollector(val collector: StreamCollector, val collectContext: CoroutineContext) : StreamCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collector was released is not allowed: $value" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
