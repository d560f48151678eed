/*
 * Tests PlatformBridge as a fragment lifecycle dispatcher, as a platform-views handler over m_2
 * and l_2, and in roles that only hold what they are given. Each check goes through the bridge and
 * then inspects the objects it was built with.
 */
package app.engine.bridge

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.messaging.d_2
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.k_2
import io.flutter.plugin.platform.l_2
import io.flutter.plugin.platform.m_2
import io.flutter.view.h_2
import java.util.concurrent.locks.ReentrantLock
import common.ChannelHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platformview.PlatformViewCreationRequest
import registration.RegistrationSource
import systemchannels.PlatformViewResizeRequest
import systemchannels.PlatformViewTouch

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {
    @Test
    fun fragmentEventsReachTheParentManagersDispatcher() {
        val parent = FragmentManager()
        // The fragment belongs to child, and child's o holds a fragment of parent; the test name
        // expects events to climb from child to parent along this chain.
        val child = FragmentManager().apply { o = Fragment(parent) }
        val fragment = Fragment(child)
        // No parent and no callbacks: the event stops there.
        parent.k.dispatchOnFragmentStarted(fragment, false)
        // A null callback entry makes the parent's dispatcher throw, which shows the event got there.
        @Suppress("UNCHECKED_CAST")
        (parent.k.secondary as MutableList<Any?>).add(null)
        val events = listOf<(PlatformBridge) -> Unit>(
            { it.dispatchOnFragmentPreAttached(fragment, false) },
            { it.dispatchOnFragmentAttached(fragment, false) },
            { it.dispatchOnFragmentStarted(fragment, false) },
            { it.dispatchOnFragmentResumed(fragment, false) },
            { it.dispatchOnFragmentPaused(fragment, false) },
            { it.dispatchOnFragmentStopped(fragment, false) },
            { it.dispatchOnFragmentSaveInstanceState(fragment, null, false) },
            { it.dispatchOnFragmentViewCreated(fragment, android.view.View(org.robolectric.RuntimeEnvironment.getApplication()), false) },
            { it.dispatchOnFragmentViewDestroyed(fragment, false) },
            { it.dispatchOnFragmentDetached(fragment, false) },
            { it.dispatchOnFragmentDestroyed(fragment, false) },
        )
        for (event in events) {
            // Each event must hit parent's null entry and throw, so every kind of event is
            // forwarded, not only started.
            assertThrows(NullPointerException::class.java) { event(child.k) }
        }
    }

    @Test
    fun platformViewCallsCheckTheIdAndReachTheFirstControllersHandler() {
        val first = m_2()
        val second = l_2()
        // The order of first and second matters: per the assertions, second checks ids and first
        // records the calls.
        val views = PlatformBridge(first, second, 0, false)
        val touch = PlatformViewTouch(4)
        val resize = PlatformViewResizeRequest(5)
        val callback = d_2()
        // Ids 1 to 6 are distinct, with 4 and 5 taken from the touch and resize objects, so
        // checkedIds shows one check per call, in call order.
        views.offset(1, 2.0, 3.0)
        views.setDirection(2, 1)
        views.clearFocus(3)
        views.onTouch(touch)
        views.resize(resize, callback)
        views.detachView(6)
        views.synchronizeToNativeViewHierarchy(true)
        assertEquals(listOf(1, 2, 3, 4, 5, 6), second.checkedIds)
        // synchronizeToNativeViewHierarchy is absent here; its effect shows in first.q instead.
        assertEquals(
            listOf(
                listOf("offset", 1, 2.0, 3.0), listOf("setDirection", 2, 1), listOf("clearFocus", 3),
                listOf("onTouch", touch), listOf("resize", resize, callback), listOf("detachView", 6),
            ),
            first.u.calls,
        )
        assertTrue(first.q)

        first.hierarchyViews.add(7)
        // The test expects views.g(7) to be true while 7 is in hierarchyViews and false once
        // dispose(7) has run.
        assertTrue(views.g(7))
        views.dispose(7)
        assertFalse(views.g(7))

        val request = PlatformViewCreationRequest(8, "webview")
        // Both layer creators are expected to throw NullPointerException, and the texture-layer
        // call is still recorded on first.
        assertThrows(NullPointerException::class.java) { views.createForPlatformViewLayer(request) }
        assertThrows(NullPointerException::class.java) { views.createForTextureLayer(request) }
        assertEquals(listOf("createForTextureLayer", request), first.u.calls.last())
        // No factory is registered for webview yet, and the message quotes the type.
        val unregistered = assertThrows(IllegalStateException::class.java) { views.createPlatformView(request) }
        assertEquals("Trying to create a platform view of unregistered type: webview", unregistered.message)
        second.a.factories["webview"] = Any()
        // A plain Any under that type turns the failure into ClassCastException, so the type was
        // found but its value cannot serve as a factory.
        assertThrows(ClassCastException::class.java) { views.createPlatformView(request) }
    }

    @Test
    fun accessibilityBridgeAndSurfaceControlFollowTheControllers() {
        val first = m_2()
        val second = l_2()
        val views = PlatformBridge(first, second, 0, false)
        // This stays false until second.d holds a FlutterJNI built with true.
        assertFalse(views.isSurfaceControlEnabled())
        second.d = FlutterJNI(true)
        assertTrue(views.isSurfaceControlEnabled())

        val bridge = h_2()
        // The same h_2 is expected on first.h.a and second.f.a after views.d, and both are
        // expected to be null again after views.o().
        views.d(bridge)
        assertSame(bridge, first.h.a)
        assertSame(bridge, second.f.a)
        views.o()
        assertNull(first.h.a)
        assertNull(second.f.a)
    }

    @Test
    fun stateOnlyRolesHoldWhatTheyAreGiven() {
        val animator = ValueAnimator.ofInt(0, 1)
        // A single animator comes back wrapped in an AnimatorSet whose only child is that
        // animator.
        val animation = PlatformBridge(animator).secondary as AnimatorSet
        assertEquals(listOf(animator), animation.childAnimations)

        val locked = PlatformBridge(29)
        assertTrue(locked.primary is ReentrantLock)
        assertTrue(locked.secondary is LinkedHashMap<*, *>)

        val handler = ChannelHandler(0, PlatformBridge(0, false))
        val registration = PlatformBridge(RegistrationSource(), handler)
        // Building the registration role is expected to store the bridge in the handler's k_2
        // delegate, together with the value 4.
        assertSame(registration, (handler.delegate as k_2).b)
        assertEquals(4, (handler.delegate as k_2).a)
    }
}
