/*
 * Collects PlatformBridge's stream roles (a start action before upstream, removal of successive
 * duplicates, and take-while) on a bare coroutine with no dispatcher, recording what each
 * collector receives and how collection ended.
 */
package app.engine.bridge

import common.StreamAction
import common.StreamOperation
import common.StreamPredicate
import flow.Stream
import flow.StreamCollector
import flowinternal.StreamAbortedException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class FlowTest {
    private val empty = object : Stream {
        override suspend fun collect(collector: StreamCollector) {}
    }

    /** A kind-25 bridge whose start action emits [values]. */
    private fun source(vararg values: Any?) = PlatformBridge(StreamAction { c -> values.forEach { c.emit(it) } }, empty, 25, false)

    private fun collect(stream: Stream, collector: StreamCollector): Result<Unit> {
        var outcome: Result<Unit>? = null
        // Nothing here truly suspends, so the continuation has run by the time startCoroutine
        // returns and outcome is set.
        suspend { stream.collect(collector) }.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        return outcome!!
    }

    private fun values(stream: Stream): List<Any?> {
        val received = ArrayList<Any?>()
        collect(stream) { received.add(it) }.getOrThrow()
        return received
    }

    @Test
    fun startActionRunsBeforeUpstreamAndAFailureStopsIt() {
        val started = PlatformBridge(StreamAction { it.emit(0) }, source(1, 2), 25, false)
        // The start action's 0 comes before the upstream's 1 and 2.
        assertEquals(listOf<Any?>(0, 1, 2), values(started))

        val received = ArrayList<Any?>()
        val failing = PlatformBridge(StreamAction { throw IllegalStateException("no start") }, source(1), 25, false)
        assertEquals("no start", collect(failing) { received.add(it) }.exceptionOrNull()!!.message)
        // The start action failed before upstream ran, so nothing arrived.
        assertEquals(emptyList<Any?>(), received)
    }

    @Test
    fun distinctDropsEquivalentSuccessiveValuesAndStartsFreshPerCollect() {
        val distinct = PlatformBridge(StreamOperation { a, b -> a == b }, 26, source(1, 1, 2, 2, 1))
        assertEquals(listOf<Any?>(1, 2, 1), values(distinct))
        // The second collect gives the same list, so no remembered value carries over between
        // collections.
        assertEquals(listOf<Any?>(1, 2, 1), values(distinct))
    }

    @Test
    fun takeWhileEndsNormallyAndPassesOnAnAbortItDidNotRaise() {
        val takeWhile = PlatformBridge(source(1, 2, 3, 1), StreamPredicate { (it as Int) < 3 }, 27, false)
        // 3 fails the predicate, so it and the trailing 1 are dropped and the stream ends
        // normally.
        assertEquals(listOf<Any?>(1, 2), values(takeWhile))

        val nested = StreamAbortedException(Any())
        val outcome = collect(takeWhile) { if (it == 2) throw nested }
        // An abort owned by another object comes out unchanged instead of being taken as this
        // stream's end.
        assertSame(nested, outcome.exceptionOrNull())
    }
}
