/*
 * The result may be null, and a lambda can implement it.
 */
package inject

/** Gives an instance each time it is asked. */
fun interface InstanceProvider {
    fun get(): Any?
}
