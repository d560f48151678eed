/*
 * It can be implemented by a lambda taking the previous value and the new one.
 */
package common

/** Tells whether two successive values count as the same. */
fun interface StreamOperation {
    fun invoke(previous: Any?, value: Any?): Boolean
}
