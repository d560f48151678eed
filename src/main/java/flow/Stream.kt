/*
 * Collecting suspends the caller while the values go to the given collector.
 */
package flow

/** A cold stream of values, emitted to each collector in turn. */
interface Stream {
    suspend fun collect(collector: StreamCollector)
}
