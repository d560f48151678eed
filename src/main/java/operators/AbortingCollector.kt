/*
 * Wraps a downstream collector and ends collection by throwing a StreamAbortedException from emit.
 */
package operators

import common.StreamPredicate
import flow.StreamCollector
import flowinternal.StreamAbortedException

/** Passes values on while [predicate] holds; the first that fails it aborts the collection. */
class AbortingCollector(val predicate: StreamPredicate, val collector: StreamCollector) : StreamCollector {
    override suspend fun emit(value: Any?) {
        if (!predicate.invoke(value)) {
            // The exception carries this collector, so a catcher can match the abort to its
            // source.
            throw StreamAbortedException(this)
        }
        collector.emit(value)
    }
}
