/*
 * Checks WindowLayoutRegistrar against the window extensions provider. A listener registered for
 * an activity gets each value the component sends until its registration is disposed. The
 * registrar's extensions check loads the provider class and its method through the class loader it
 * was given.
 */
package window.bridge

import android.app.Activity
import androidx.window.extensions.WindowExtensionsProvider
import kotlin.jvm.internal.ClassReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowTest {
    @Test
    fun layoutListenerReceivesValuesUntilDisposed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val component = WindowExtensionsProvider.getWindowExtensions().getWindowLayoutComponent()
        val received = ArrayList<Any>()
        val registration = WindowLayoutRegistrar(javaClass.classLoader!!)
            .addLayoutListener(component, ClassReference(String::class.java), activity) { received.add(it) }
        val proxy = component.listeners.keys.single()
        assertSame(activity, component.listeners[proxy])
        assertTrue(proxy == proxy)
        // The component keeps its listeners as map keys, so the registered proxy must equal itself
        // and hash by identity for removal on dispose to find it.
        assertEquals(System.identityHashCode(proxy), proxy.hashCode())

        component.send("folded")
        component.send("flat")
        registration.dispose()
        component.send("after")
        assertEquals(listOf<Any>("folded", "flat"), received)
        assertTrue(component.listeners.isEmpty())
    }

    @Test
    fun extensionsCheckLoadsTheProviderAndItsMethod() {
        val registrar = WindowLayoutRegistrar(javaClass.classLoader!!)
        assertSame(WindowExtensionsProvider::class.java, WindowExtensionsCheck(registrar, 0).invoke())
        assertEquals(true, WindowExtensionsCheck(registrar, 1).invoke())
        // A loader built with a null parent delegates only to the bootstrap loader, so it cannot
        // find the provider class.
        val bare = WindowLayoutRegistrar(object : ClassLoader(null) {})
        assertThrows(ClassNotFoundException::class.java) { WindowExtensionsCheck(bare, 0).invoke() }
    }
}
