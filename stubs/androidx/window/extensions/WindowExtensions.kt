// Stand-in for the device's window extensions (androidx.window.extensions, not served).
package androidx.window.extensions

import androidx.window.extensions.layout.WindowLayoutComponent

interface WindowExtensions {
    /**
     * This method never returns null here, whereas the device's method may return null.
     */
    fun getWindowLayoutComponent(): WindowLayoutComponent
}
