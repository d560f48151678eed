/*
 * As a fun interface, it can be implemented directly by a suspend lambda.
 */
package common

import flow.StreamCollector

/** Runs at the start of a collection, emitting to the collector it is given. */
fun interface StreamAction {
    suspend fun invoke(collector: StreamCollector)
}
