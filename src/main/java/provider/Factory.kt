/*
 * Returns Any?, so callers cast the result to the type they expect, as TransportTest does.
 */
package provider

/** Makes an object each time it is asked. */
interface Factory {
    fun get(): Any?
}
