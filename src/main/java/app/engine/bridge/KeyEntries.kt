/*
 * Holds a keyset's entries; from copies the given list into a new ArrayList, so later changes to
 * the caller's list don't reach entries.
 */
package app.engine.bridge

/** The entries of a keyset, in keyset order. */
class KeyEntries(val entries: List<Any?>) {
    companion object {
        @JvmStatic
        fun from(keys: List<Any?>): KeyEntries = KeyEntries(ArrayList(keys))
    }
}
