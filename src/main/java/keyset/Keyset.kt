/*
 * keys() returns the stored list itself, not a copy.
 */
package keyset

/** A set of keys, in order. */
class Keyset(private val keys: List<Any?>) {
    fun keys(): List<Any?> = keys
}
