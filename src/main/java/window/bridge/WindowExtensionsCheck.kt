package window.bridge

import functions.ProviderSupplier
import java.lang.reflect.Modifier
import kotlin.jvm.internal.Lambda

/**
 * Kind 0 loads the window extensions provider class; any other kind checks that the
 * provider's getWindowExtensions method is public and returns WindowExtensions.
 */
class WindowExtensionsCheck(
    val registrar: WindowLayoutRegistrar,
    val kind: Int
) : Lambda<Any>(0), ProviderSupplier {

    /**
     * Kind 0 returns the loaded Class and any other kind returns a Boolean. If the provider class
     * is missing, loadClass throws instead of returning false.
     */
    override fun invoke(): Any =
        when (kind) {
            0 -> registrar.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
            else -> {
                val providerClass = registrar.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
                val method = providerClass.getDeclaredMethod("getWindowExtensions")
                val returnType = registrar.classLoader.loadClass("androidx.window.extensions.WindowExtensions")

                // The expected return type is loaded through the same loader, because a class of
                // the same name from another loader would not compare equal.
                method.returnType == returnType &&
                    Modifier.isPublic(method.modifiers)
            }
        }
}
