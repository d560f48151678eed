// Stand-in for the device's provider of its window extensions: one set of extensions for the device.
package androidx.window.extensions

import androidx.window.extensions.layout.WindowLayoutComponent

object WindowExtensionsProvider {
    private val extensions = object : WindowExtensions {
        private val component = WindowLayoutComponent()

        override fun getWindowLayoutComponent() = component
    }

    @JvmStatic
    fun getWindowExtensions(): WindowExtensions = extensions
}
