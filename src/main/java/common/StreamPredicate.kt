/*
 * The test is suspending, so it may wait on other work before answering.
 */
package common

/** Tells whether a value may pass. */
fun interface StreamPredicate {
    suspend fun invoke(value: Any?): Boolean
}
