/*
 * Keeps the manager, the remover and the listener so that dispose can make the reflective removal
 * call later.
 */
package listener

import java.lang.reflect.Method

/** A registered listener proxy; dispose() removes that same proxy through [remover]. */
class ListenerRegistration(val remover: Method, val manager: Any, val listener: Any) {
    fun dispose() {
        remover.invoke(manager, listener)
    }
}
