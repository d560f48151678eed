/*
 * emit is suspending, so a slow collector makes the emitting stream wait.
 */
package flow

/** Receives the values of a stream. */
fun interface StreamCollector {
    suspend fun emit(value: Any?)
}
