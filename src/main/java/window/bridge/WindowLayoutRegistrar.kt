/*
 * Attaches a window layout listener to a manager whose type is known only at runtime, entirely
 * through reflection. A dynamic proxy implementing java.util.function.Consumer, backed by a
 * ListenerProxyHandler, is passed to addWindowLayoutInfoListener, and the matching remove method,
 * the manager and that same proxy instance are returned together.
 */
package window.bridge

import android.app.Activity
import java.lang.reflect.Proxy
import kotlin.jvm.internal.ClassReference
import layout.LayoutInfoConsumer
import listener.ListenerProxyHandler
import listener.ListenerRegistration

class WindowLayoutRegistrar(val classLoader: ClassLoader) {

    fun addLayoutListener(
        manager: Any,
        valueClass: ClassReference,
        activity: Activity,
        dispatch: LayoutInfoConsumer,
    ): ListenerRegistration {
        val handler = ListenerProxyHandler(valueClass, dispatch)
        // Loaded through the given class loader so the Class matches the parameter type in the
        // manager's method signature.
        val consumerClass = classLoader.loadClass("java.util.function.Consumer")
        // Proxy implementing java.util.function.Consumer that forwards to the handler
        val trampoline = Proxy.newProxyInstance(classLoader, arrayOf(consumerClass), handler)

        manager.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            consumerClass,
        ).invoke(manager, activity, trampoline)

        val remover = manager.javaClass.getMethod(
            "removeWindowLayoutInfoListener",
            consumerClass,
        )

        return ListenerRegistration(remover, manager, trampoline)
    }
}
