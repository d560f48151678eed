/*
 * Drops consecutive equivalent values, keeping its state in a passed-in ref.
 */
package operators

import common.StreamOperation
import flow.StreamCollector
import kotlin.jvm.internal.Ref

/** Drops a value that [operation] calls the same as the one before; [ref] holds that one. */
class RefTrackingCollector(val ref: Ref.ObjectRef<Any?>, val collector: StreamCollector, val operation: StreamOperation) : StreamCollector {
    init {
        ref.element = NONE
    }

    override suspend fun emit(value: Any?) {
        val previous = ref.element
        // Only emitted values replace ref.element, so each comparison is against the last value
        // passed on.
        if (previous === NONE || !operation.invoke(previous, value)) {
            ref.element = value
            collector.emit(value)
        }
    }

    private companion object {
        /**
         * A private sentinel, so even a null first value is emitted.
         */
        val NONE = Any()
    }
}
