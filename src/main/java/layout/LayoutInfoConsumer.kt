/*
 * It can be implemented by a lambda, and values are never null.
 */
package layout

/** Receives each window-layout value. */
fun interface LayoutInfoConsumer {
    fun accept(value: Any)
}
