/*
 * Tests three PlatformBridge roles: a backend registry fed from manifest metadata, a dispatcher
 * that posts typeface results to a Handler, and a factory whose get builds a new SqliteEventStore
 * or ScopedComponent on each call.
 */
package app.engine.bridge

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.w0_2
import com.google.android.datatransport.cct.CctBackendFactory
import eventstore.EventStoreConfig
import eventstore.SchemaManager
import eventstore.SqliteEventStore
import fonts.TypefaceResult
import inject.InstanceProvider
import io.flutter.plugin.platform.k_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scoped.ScopedComponent

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun backendFactoryComesFromTheManifestMetadataReadOnce() {
        // The context is passed as Any, which selects the registry constructor.
        val registry = PlatformBridge(0, context as Any)
        assertTrue(registry.getBackendFactory("cct") is CctBackendFactory)
        assertNull(registry.getBackendFactory("other"))
        registry.primary = null
        // cct still resolves after primary is set to null.
        assertTrue(registry.getBackendFactory("cct") is CctBackendFactory)
    }

    @Test
    fun typefaceResultsArePostedToTheCallback() {
        val delivered = ArrayList<Any>()
        // Both outcomes go into one list, so the final check covers order and kind together.
        val callback = object : k_2(0, null) {
            override fun onTypefaceRetrieved(typeface: Typeface) {
                delivered.add(typeface)
            }

            override fun onTypefaceRequestFailed(reason: Int) {
                delivered.add(reason)
            }
        }
        val dispatcher = PlatformBridge(callback, Handler(Looper.getMainLooper()), 0, false)
        dispatcher.dispatchTypefaceResult(TypefaceResult(0, Typeface.MONOSPACE))
        // Code 0 with a typeface reaches onTypefaceRetrieved; code 3 with no typeface reaches
        // onTypefaceRequestFailed as 3.
        dispatcher.dispatchTypefaceResult(TypefaceResult(3, null))
        // Nothing arrives synchronously, because both results wait on the main looper.
        assertEquals(0, delivered.size)
        // Idling runs the posted tasks in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>(Typeface.MONOSPACE, 3), delivered)
    }

    @Test
    fun getBuildsANewEventStoreOrScopedComponentEachCall() {
        val schema = SchemaManager("events.db", 7)
        val packageName = InstanceProvider { context.packageName }
        val factory = PlatformBridge(InstanceProvider { schema }, packageName, 0, false)
        val store = factory.get() as SqliteEventStore
        // The store keeps the schema object from the provider and the packageName provider itself,
        // as given.
        assertSame(schema, store.schemaManager)
        assertSame(packageName, store.packageNameProvider)
        assertSame(EventStoreConfig.DEFAULT, store.config)
        assertEquals(listOf(13, 12), listOf(store.wallClock.kind, store.uptimeClock.kind))
        assertNotSame(store, factory.get())

        val owner = w0_2(null)
        // Each k_2 wraps one of context and owner, and with 21 the get builds a ScopedComponent
        // holding both.
        val scoped = PlatformBridge(k_2(0, context), k_2(0, owner), 21, false).get() as ScopedComponent
        assertSame(context, scoped.context)
        assertSame(owner, scoped.owner)
    }
}
