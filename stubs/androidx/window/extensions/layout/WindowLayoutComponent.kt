// Stand-in for the device's window-layout component: it keeps its listeners, each with its activity,
// and send() gives every one of them a layout value, as the device does when a window's layout changes.
package androidx.window.extensions.layout

import android.app.Activity
import java.util.function.Consumer

class WindowLayoutComponent {
    val listeners = LinkedHashMap<Consumer<Any>, Activity>()

    fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any>) {
        listeners[consumer] = activity
    }

    fun removeWindowLayoutInfoListener(consumer: Consumer<Any>) {
        listeners.remove(consumer)
    }

    /**
     * The device itself delivers WindowLayoutInfo to its listeners; this method hands any value to
     * each listener instead.
     */
    fun send(value: Any) {
        listeners.keys.toList().forEach { it.accept(value) }
    }
}
