/*
 * PlatformBridge is a single class whose integer kind picks one of many unrelated roles. Those
 * roles include Flutter method and message channel endpoints, fragment lifecycle forwarding,
 * transport backend lookup from service metadata, enum conversion maps, a primitive constructor
 * registry, AES-CMAC and size-split PRF computation, AES-SIV parameter building, platform-view
 * delegation and stream collection. Each constructor sets kind and fills the two untyped slots
 * primary and secondary, and the instance methods read those slots back by casting to whatever
 * that constructor stored. Calling a method meant for a different kind therefore ends in a
 * ClassCastException or a null dereference rather than a clean error. The companion helpers are
 * stateless and turn JSON arguments from the platform channel into orientation codes, overlay
 * lists, UI mode codes, chrome styles and editing-state maps.
 */
package app.engine.bridge

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.w0_2

import clock.ClockImpl

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery

import common.BasicMessageChannel
import common.ChannelHandler
import common.StreamAction
import common.StreamOperation
import common.StreamPredicate

import daead.AesSivParameters
import daead.AesSivVariant

import enums.IntEnums

import eventstore.EventStoreConfig
import eventstore.SchemaManager
import eventstore.SqliteEventStore

import flow.Stream
import flow.StreamCollector

import flowinternal.SafeStreamCollector
import flowinternal.StreamAbortedException

import fonts.TypefaceFailureTask
import fonts.TypefaceResult

import inject.InstanceProvider

import io.flutter.embedding.engine.FlutterJNI

import keyboard.KeyEmbedderResponder
import keyboard.KeyResponder

import keyset.Keyset

import mac.SmallInputPrf

import messaging.BinaryMessageHandler
import messaging.JsonMethodCodec
import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodChannel
import messaging.MethodCodec
import messaging.MethodResult
import messaging.Reply
import messaging.StandardMethodCodec

import messenger.BinaryMessenger
import messenger.BinaryReply

import operators.AbortingCollector
import operators.RefTrackingCollector

import platformview.PlatformViewCreationRequest

import prf.Prf

import provider.Factory

import registration.RegistrationSource
import registration.RegistrationState

import registry.PlatformViewRegistry

import scoped.ScopedComponent

import systemchannels.ChannelResult
import systemchannels.ConfigEntry
import systemchannels.PlatformViewResizeRequest
import systemchannels.PlatformViewTouch
import systemchannels.PlatformViewsHandler
import systemchannels.SystemChromeStyle
import systemchannels.SystemUiOverlay

import tasks.PayloadRunnable

import util.Support

import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.Provider
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.coroutines.coroutineContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements many callback interfaces at once, but only the ones matching the kind chosen at
 * construction have meaningful slot contents, so callers must pair each constructor with the
 * interface methods written for it.
 */
class PlatformBridge : SecurityPrimitive, MethodCallHandler, BinaryMessageHandler, Reply, Prf,
    io.flutter.plugin.platform.i_2, PlatformViewsHandler, Factory, Stream {

    /** Selects which role this instance plays; every member switches on it. */
    @JvmField
    val kind: Int

    /**
     * First untyped slot; for example a MethodChannel for the channel constructor, a
     * FragmentManager for kind 2, a SecretKeySpec for kind 17, or the key size Int that
     * setKeySizeBytes writes and build reads.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second untyped slot; for example a CopyOnWriteArrayList for kind 2 or the Provider for kind
     * 17, while getBackendFactory treats null here as "backend map not loaded yet" and caches the
     * map into it.
     */
    @JvmField
    var secondary: Any? = null

    companion object {
        @JvmField
        var registrationState: RegistrationState? = null

        /**
         * Combines the names in the JSON array into a bit mask, one bit per name, then maps the
         * finished mask to a single integer code. Each matching value's ordinal picks its bit: 0
         * gives 1, 1 gives 4, 2 gives 2 and 3 gives 8. The bridge argument is not read.
         */
        @JvmStatic
        fun parseOrientations(bridge: PlatformBridge?, array: JSONArray): Int {
            // ORing means a repeated name sets the same bit again, so duplicates do not change the
            // result.
            var mask = 0
            // Captures the mask right after the first matched name, which is that name's single
            // bit; only the multi-bit cases below consult it.
            var firstMask = 0
            var index = 0
            // Every element must match one of the four names; index moves forward only on a match.
            outer@ while (index < array.length()) {
                val value = array.getString(index)
                // Tries each of the four candidate values; the when turns each into its encoded
                // name, and any value outside 1..4 throws.
                for (orientation in IntEnums.values(4)) {
                    val name = when (orientation) {
                        1 -> "DeviceOrientation.portraitUp"
                        2 -> "DeviceOrientation.portraitDown"
                        3 -> "DeviceOrientation.landscapeLeft"
                        4 -> "DeviceOrientation.landscapeRight"
                        else -> throw NullPointerException()
                    }
                    if (name == value) {
                        when (IntEnums.ordinal(orientation)) {
                            0 -> mask = mask or 1
                            1 -> mask = mask or 4
                            2 -> mask = mask or 2
                            3 -> mask = mask or 8
                        }
                        if (firstMask == 0) {
                            firstMask = mask
                        }
                        // The continue skips the throw below, so reaching that throw means no
                        // candidate matched.
                        index++
                        continue@outer
                    }
                }
                // One unknown string aborts the whole parse; no partial mask is returned.
                throw NoSuchFieldException("No such DeviceOrientation: $value")
            }
            // An empty array leaves the mask at 0 and yields -1.
            if (mask == 0) {
                return -1
            }
            // Single-bit and fixed multi-bit masks map straight to a code; for example mask 5
            // returns 12 and mask 15 returns 13.
            when (mask) {
                2 -> return 0
                // For these mixed masks the first requested bit decides. If the first name set bit
                // 1 and the second set bit 2, the mask is 3 and firstMask is 1. The inner when
                // matches none of 2, 4 or 8, so control falls through to return 1.
                3, 6, 7, 9, 12, 13, 14 -> when (firstMask) {
                    // Several orientations allowed: the first requested one decides.
                    2 -> return 0
                    4 -> return 9
                    8 -> return 8
                }
                4 -> return 9
                5 -> return 12
                8 -> return 8
                10 -> return 11
                11 -> return 2
                15 -> return 13
            }
            // Also the result for mask 1 and for any mixed mask whose first bit is 1.
            return 1
        }

        /**
         * Matches each JSON string against the encodedName of the SystemUiOverlay values and keeps
         * input order and duplicates. A match with ordinal 0 adds TOP_OVERLAYS and ordinal 1 adds
         * BOTTOM_OVERLAYS, and any other match is consumed without adding anything. An unknown
         * string throws NoSuchFieldException, and an empty array gives an empty list.
         */
        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemUiOverlays(bridge: PlatformBridge?, array: JSONArray): ArrayList<SystemUiOverlay> {
            val list = ArrayList<SystemUiOverlay>()
            var index = 0
            outer@ while (index < array.length()) {
                val value = array.getString(index)
                for (overlay in SystemUiOverlay.values()) {
                    if (overlay.encodedName == value) {
                        when (overlay.ordinal) {
                            0 -> list.add(SystemUiOverlay.TOP_OVERLAYS)
                            1 -> list.add(SystemUiOverlay.BOTTOM_OVERLAYS)
                        }
                        index++
                        continue@outer
                    }
                }
                throw NoSuchFieldException("No such SystemUiOverlay: $value")
            }
            return list
        }

        /**
         * Returns 1 to 4 from the ordinal of the value whose encoded name equals the argument. A
         * null or unknown string never equals any name, so it ends in NoSuchFieldException.
         */
        @JvmStatic
        fun parseSystemUiMode(bridge: PlatformBridge?, encoded: String?): Int {
            for (mode in IntEnums.values(4)) {
                val name = when (mode) {
                    1 -> "SystemUiMode.leanBack"
                    2 -> "SystemUiMode.immersive"
                    3 -> "SystemUiMode.immersiveSticky"
                    4 -> "SystemUiMode.edgeToEdge"
                    else -> throw NullPointerException()
                }
                if (name == encoded) {
                    return when (IntEnums.ordinal(mode)) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        else -> 4
                    }
                }
            }
            throw NoSuchFieldException("No such SystemUiMode: $encoded")
        }

        /**
         * Every key is optional. org.json isNull is true both for a missing key and for an
         * explicit JSON null. Colours and contrast flags then stay null, while the two icon
         * brightness values fall back to 0 instead of going through Support.parseBrightness.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseSystemChromeStyle(bridge: PlatformBridge?, obj: JSONObject): SystemChromeStyle {
            val statusBarColor: Int? = if (!obj.isNull("statusBarColor")) obj.getInt("statusBarColor") else null
            val statusBarIconBrightness = if (!obj.isNull("statusBarIconBrightness"))
                Support.parseBrightness(obj.getString("statusBarIconBrightness")) else 0
            val statusBarContrastEnforced: Boolean? = if (!obj.isNull("systemStatusBarContrastEnforced"))
                obj.getBoolean("systemStatusBarContrastEnforced") else null
            val navigationBarColor: Int? = if (!obj.isNull("systemNavigationBarColor"))
                obj.getInt("systemNavigationBarColor") else null
            val navigationBarIconBrightness = if (!obj.isNull("systemNavigationBarIconBrightness"))
                Support.parseBrightness(obj.getString("systemNavigationBarIconBrightness")) else 0
            val navigationBarDividerColor: Int? = if (!obj.isNull("systemNavigationBarDividerColor"))
                obj.getInt("systemNavigationBarDividerColor") else null
            val navigationBarContrastEnforced: Boolean? = if (!obj.isNull("systemNavigationBarContrastEnforced"))
                obj.getBoolean("systemNavigationBarContrastEnforced") else null
            return SystemChromeStyle(
                statusBarColor, statusBarIconBrightness, statusBarContrastEnforced, navigationBarColor,
                navigationBarIconBrightness, navigationBarDividerColor, navigationBarContrastEnforced
            )
        }

        /**
         * Builds a kind 0 instance with the keyset in secondary and the entries derived from its
         * keys in primary.
         */
        @JvmStatic
        fun fromKeyset(keyset: Keyset): PlatformBridge {
            return PlatformBridge(keyset, 0, KeyEntries.from(keyset.keys()))
        }

        /**
         * Produces the five-key editing state; text is stored as given, including null.
         */
        @JvmStatic
        fun editingStateMap(
            text: String?,
            selectionBase: Int,
            selectionExtent: Int,
            composingBase: Int,
            composingExtent: Int
        ): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            map["text"] = text
            map["selectionBase"] = selectionBase
            map["selectionExtent"] = selectionExtent
            map["composingBase"] = composingBase
            map["composingExtent"] = composingExtent
            return map
        }
    }

    /**
     * Registers this instance, through a ChannelHandler, as the handler of one JSON method
     * channel: kind 10 uses "flutter/platform", kind 13 uses "flutter/textinput" and any other
     * kind uses "flutter/localization". The channel is kept in primary so it can be used later.
     */
    constructor(messenger: BinaryMessenger, kind: Int) {
        this.kind = kind
        when (kind) {
            10 -> {
                val handler = ChannelHandler(11, this)
                val channel = MethodChannel(messenger, "flutter/platform", JsonMethodCodec.INSTANCE)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
            13 -> {
                val handler = ChannelHandler(24, this)
                val channel = MethodChannel(messenger, "flutter/textinput", JsonMethodCodec.INSTANCE)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
            else -> {
                val handler = ChannelHandler(7, this)
                val channel = MethodChannel(messenger, "flutter/localization", JsonMethodCodec.INSTANCE)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
        }
    }

    /**
     * Leaves both slots null; build reports a missing key size until setKeySizeBytes has run and a
     * missing variant until secondary is set.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * The argument order differs from the four-argument constructor. onMessage builds a reply
     * wrapper with this one, passing the dispatcher as secondary and the BinaryReply as primary,
     * which is the layout reply expects.
     */
    constructor(secondary: Any?, kind: Int, primary: Any?) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    constructor(primary: Any?, secondary: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Kind 19 keeps the source and handler and sets the handler's delegate to a callback wrapping
     * this instance; onMethodCall checks that delegate before answering.
     */
    constructor(source: RegistrationSource, handler: ChannelHandler) {
        kind = 19
        primary = source
        secondary = handler
        handler.delegate = io.flutter.plugin.platform.k_2(4, this)
    }

    /**
     * primary is the per-name preferences file and secondary the shared one.
     */
    constructor(context: Context, name: String) {
        kind = 23
        // MODE_PRIVATE restricts both preference files to the app's own user id; the per-name file
        // name is the shared file name plus a colon and the given name.
        primary = context.getSharedPreferences("FlutterSecureStorageConfiguration:$name", Context.MODE_PRIVATE)
        secondary = context.getSharedPreferences("FlutterSecureStorageConfiguration", Context.MODE_PRIVATE)
    }

    /**
     * Kind 2 forwards fragment lifecycle events. The copy-on-write list can be iterated by the
     * dispatch methods while other threads add or remove entries, without
     * ConcurrentModificationException.
     */
    constructor(fragmentManager: FragmentManager) {
        kind = 2
        primary = fragmentManager
        secondary = CopyOnWriteArrayList<Any?>()
    }

    /**
     * Kind 8 keeps the channel handler in secondary, which onMethodCall also reads, and starts
     * primary as an empty map.
     */
    constructor(handler: ChannelHandler) {
        kind = 8
        secondary = handler
        primary = HashMap<Any?, Any?>()
    }

    /**
     * Kind 29 pairs a ReentrantLock with an insertion-ordered map; every other kind gets two plain
     * hash maps.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            29 -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any?, Any?>()
            }
            else -> {
                primary = HashMap<Any?, Any?>()
                secondary = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Copies both registry maps with the HashMap copy constructor, so later puts into this
     * instance's maps do not change the registry's maps.
     */
    constructor(registry: PrimitiveRegistry) {
        kind = 6
        primary = HashMap(registry.primitiveConstructorMap)
        secondary = HashMap(registry.primitiveWrapperMap)
    }

    constructor(kind: Int, value: Any?) {
        this.kind = kind
        primary = value
        secondary = null
    }

    /**
     * The Support.isCompatible(1) check runs before anything is stored; if it fails, the
     * constructor throws and no key is kept. Otherwise the raw bytes become an AES SecretKeySpec
     * that compute uses for CMAC with the given Provider.
     */
    constructor(key: ByteArray, provider: Provider) {
        kind = 17
        if (!Support.isCompatible(1)) {
            io.sentry.util.a_2.j("Cannot use AES-CMAC in FIPS-mode, as BoringCrypto module is not available")
            throw NullPointerException()
        }
        primary = SecretKeySpec(key, "AES")
        secondary = provider
    }

    /**
     * Binds "flutter/processtext" with the binary StandardMethodCodec rather than JSON; the
     * channel itself is not stored, only the PackageManager in primary.
     */
    constructor(messenger: BinaryMessenger, packageManager: PackageManager) {
        kind = 11
        val handler = ChannelHandler(16, this)
        primary = packageManager
        MethodChannel(messenger, "flutter/processtext", StandardMethodCodec.INSTANCE).setMethodCallHandler(handler)
    }

    /**
     * A null keysetName is rejected before any slot is written. The application context is used so
     * the instance does not hold an Activity, and a null prefFileName selects the default shared
     * preferences. Primary holds an Editor, not the preferences, so writes through it take effect
     * only once committed or applied.
     */
    constructor(context: Context, keysetName: String?, prefFileName: String?) {
        kind = 4
        if (keysetName == null) {
            io.sentry.f_2.c("keysetName cannot be null")
            throw NullPointerException()
        }
        secondary = keysetName
        val applicationContext = context.applicationContext
        primary = if (prefFileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
        }
    }

    /**
     * Wraps the single animator in a new AnimatorSet kept in secondary; primary stays null.
     */
    constructor(animator: Animator) {
        kind = 1
        primary = null
        val set = AnimatorSet()
        secondary = set
        set.play(animator)
    }

    /**
     * If primary's o is non-null, the event first goes to its parentFragmentManager's k with
     * recursive forced to true, so ancestors hear it before this manager's own list. Only the
     * first entry of the copy-on-write list is examined, and an empty list ends the call after the
     * parent step.
     */
    fun dispatchOnFragmentPreAttached(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentPreAttached(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first forwarding and first-entry check as dispatchOnFragmentPreAttached, for the
     * attached event.
     */
    fun dispatchOnFragmentAttached(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentAttached(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the started event.
     */
    fun dispatchOnFragmentStarted(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentStarted(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the resumed event.
     */
    fun dispatchOnFragmentResumed(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentResumed(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the paused event.
     */
    fun dispatchOnFragmentPaused(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentPaused(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the stopped event.
     */
    fun dispatchOnFragmentStopped(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentStopped(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern; the bundle is passed unchanged to the parent.
     */
    fun dispatchOnFragmentSaveInstanceState(fragment: Fragment, bundle: Bundle?, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentSaveInstanceState(fragment, bundle, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the view-destroyed event.
     */
    fun dispatchOnFragmentViewDestroyed(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentViewDestroyed(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the destroyed event.
     */
    fun dispatchOnFragmentDestroyed(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentDestroyed(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern; the created view is passed unchanged to the parent.
     */
    fun dispatchOnFragmentViewCreated(fragment: Fragment, view: View, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentViewCreated(fragment, view, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Same parent-first pattern, for the detached event.
     */
    fun dispatchOnFragmentDetached(fragment: Fragment, recursive: Boolean) {
        val parent = (primary as FragmentManager).o
        if (parent != null) {
            parent.parentFragmentManager.k.dispatchOnFragmentDetached(fragment, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (recursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            androidx.fragment.app.y_2.g()
        }
    }

    /**
     * Looks the enum up in the primary map. On a miss, the enum and a message go to a_2.u, and if
     * that call returns, the result is null.
     */
    @Throws(GeneralSecurityException::class)
    fun fromProtoEnum(protoEnum: Enum<*>): Any? {
        val value = (primary as Map<*, *>)[protoEnum]
        if (value != null) {
            return value
        }
        io.sentry.util.a_2.u(protoEnum, "Unable to convert proto enum: ")
        return null
    }

    /**
     * On the first call secondary is null, so the metadata of the TransportBackendDiscovery
     * service component is read and turned into a map from backend name to class name. That map is
     * cached in secondary and never rebuilt. Any lookup failure caches an empty map, so later
     * calls do not retry and always return null.
     */
    fun getBackendFactory(name: String): CctBackendFactory? {
        if (secondary == null) {
            val context = primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // Without GET_META_DATA, serviceInfo.metaData would be null.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val map: Map<*, *>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                map = Collections.EMPTY_MAP
            } else {
                val backends = HashMap<String, String>()
                // Only String values under keys starting with "backend:" count. The value "cct, x"
                // under key "backend:a.B" maps both "cct" and "x" to "a.B". substring(8) strips
                // the eight-character prefix. A name listed under two keys ends up with whichever
                // key the unordered bundle iteration visits last.
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            // The predicate strips every character at or below a space from both
                            // ends, matching String.trim; parts that end up empty, such as from
                            // ",," in the value, are skipped.
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                map = backends
            }
            secondary = map
        }
        // A name with no entry returns null without any reflection; each listed reflection failure
        // is logged and also yields null.
        val className = (secondary as Map<*, *>)[name] as String? ?: return null
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        }
        return null
    }

    /**
     * Result code 0 posts a success runnable carrying the typeface; any other code posts a failure
     * task with that code. Both go through the Handler in secondary, so the callback runs on that
     * Handler's thread rather than the caller's.
     */
    fun dispatchTypefaceResult(result: TypefaceResult) {
        val handler = secondary as Handler
        val callback = primary as io.flutter.plugin.platform.k_2
        val code = result.result
        if (code == 0) {
            handler.post(PayloadRunnable(callback, 1, result.typeface))
            return
        }
        handler.post(TypefaceFailureTask(callback, code))
    }

    /**
     * Keys each constructor by its key class and primitive class. Registering an equal object
     * again returns quietly, and the equality check runs in both directions. A non-equal object
     * for the same pair is reported through a_2.u while the existing entry is kept, and a null
     * argument is reported through f_2.a.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(constructor: PrimitiveConstructor?) {
        val constructors = primary as HashMap<Any?, Any?>
        if (constructor != null) {
            val index = PrimitiveConstructorIndex(constructor.keyClass, constructor.primitiveClass)
            if (constructors.containsKey(index)) {
                val existing = constructors[index] as PrimitiveConstructor
                if (existing == constructor && constructor == existing) {
                    return
                }
                io.sentry.util.a_2.u(
                    index,
                    "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: "
                )
                return
            }
            constructors[index] = constructor
            return
        }
        io.sentry.f_2.a("primitive constructor must be non-null")
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySizeBytes(keySize: Int) {
        // Only 32, 48 or 64 bytes pass; for example 16 throws with the formatted message, and a
        // valid size is kept in primary for build.
        if (keySize != 32 && keySize != 48 && keySize != 64) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported",
                    keySize
                )
            )
        }
        primary = keySize
    }

    /**
     * Reverse of fromProtoEnum, using the secondary map; a miss goes to a_2.u and otherwise
     * returns null.
     */
    @Throws(GeneralSecurityException::class)
    fun toProtoEnum(value: Any?): Enum<*>? {
        val protoEnum = (secondary as Map<*, *>)[value] as Enum<*>?
        if (protoEnum != null) {
            return protoEnum
        }
        io.sentry.util.a_2.u(value, "Unable to convert object enum: ")
        return null
    }

    override fun createForPlatformViewLayer(request: PlatformViewCreationRequest) {
        (primary as io.flutter.plugin.platform.m_2).u.createForPlatformViewLayer(request)
        throw NullPointerException()
    }

    override fun createPlatformView(request: PlatformViewCreationRequest) {
        val viewRegistry: PlatformViewRegistry =
            ((secondary as io.flutter.plugin.platform.l_2).n.b as io.flutter.plugin.platform.l_2).a
        val viewType = request.viewType as String
        // An unregistered view type is rejected with its name in the message before anything else
        // happens.
        if (viewRegistry.factories[viewType] == null) {
            throw IllegalStateException("Trying to create a platform view of unregistered type: $viewType")
        }
        throw ClassCastException()
    }

    override fun synchronizeToNativeViewHierarchy(enabled: Boolean) {
        ((primary as io.flutter.plugin.platform.m_2).u.primary as io.flutter.plugin.platform.m_2).q = enabled
    }

    /**
     * Stores the same view bridge, which may be null, in both primary's h and secondary's f, so
     * both sides refer to one object.
     */
    override fun d(viewBridge: io.flutter.view.h_2?) {
        (primary as io.flutter.plugin.platform.m_2).h.a = viewBridge
        (secondary as io.flutter.plugin.platform.l_2).f.a = viewBridge
    }

    /**
     * Like the other per-view calls, first passes the view id to secondary's l, then delegates to
     * primary's u.
     */
    override fun offset(viewId: Int, top: Double, left: Double) {
        (secondary as io.flutter.plugin.platform.l_2).l(viewId)
        (primary as io.flutter.plugin.platform.m_2).u.offset(viewId, top, left)
    }

    override fun setDirection(viewId: Int, direction: Int) {
        (secondary as io.flutter.plugin.platform.l_2).l(viewId)
        (primary as io.flutter.plugin.platform.m_2).u.setDirection(viewId, direction)
    }

    /**
     * The answer comes from primary's own g, after the id has been passed to secondary's l.
     */
    override fun g(viewId: Int): Boolean {
        (secondary as io.flutter.plugin.platform.l_2).l(viewId)
        return (primary as io.flutter.plugin.platform.m_2).g(viewId)
    }

    /**
     * Kind 21 builds a ScopedComponent from the context and owner taken from the two slots. Every
     * other kind builds a new SqliteEventStore with two new clocks, the default config, the schema
     * manager taken from primary's provider, and secondary's provider. Nothing is cached, so each
     * call returns a fresh object.
     */
    override fun get(): Any? {
        return when (kind) {
            21 -> {
                val context = (primary as io.flutter.plugin.platform.k_2).b as Context
                val owner = (secondary as io.flutter.plugin.platform.k_2).get() as w0_2
                ScopedComponent(context, owner)
            }
            else -> {
                val wallClock = ClockImpl(13)
                val uptimeClock = ClockImpl(12)
                val schemaManager = (primary as InstanceProvider).get()
                val packageNameProvider = secondary as InstanceProvider
                SqliteEventStore(
                    wallClock, uptimeClock, EventStoreConfig.DEFAULT,
                    schemaManager as SchemaManager, packageNameProvider
                )
            }
        }
    }

    override fun onTouch(touch: PlatformViewTouch) {
        (secondary as io.flutter.plugin.platform.l_2).l(touch.viewId)
        (primary as io.flutter.plugin.platform.m_2).u.onTouch(touch)
    }

    override fun createForTextureLayer(request: PlatformViewCreationRequest): Long {
        (primary as io.flutter.plugin.platform.m_2).u.createForTextureLayer(request)
        throw NullPointerException()
    }

    /**
     * Kind 25 runs the start action on a SafeStreamCollector and releases it in the finally block,
     * even if the action throws. It then collects the upstream stream with the caller's original
     * collector. Kind 26 gives each collection its own new ObjectRef, so no state carries over
     * between collections.
     */
    override suspend fun collect(collector: StreamCollector) {
        when (kind) {
            25 -> {
                // Runs the start action on a safe collector, then forwards the upstream stream.
                val safeCollector = SafeStreamCollector(collector, coroutineContext)
                try {
                    (primary as StreamAction).invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
                (secondary as Stream).collect(collector)
            }
            26 -> {
                val ref = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
                (primary as PlatformBridge).collect(RefTrackingCollector(ref, collector, secondary as StreamOperation))
            }
            else -> {
                // The predicate may end collection early by throwing a StreamAbortedException
                // owned by this collector; that case returns normally. An abort owned by another
                // collector keeps propagating, so outer operators also stop.
                val abortingCollector = AbortingCollector(secondary as StreamPredicate, collector)
                try {
                    (primary as PlatformBridge).collect(abortingCollector)
                } catch (e: StreamAbortedException) {
                    // Only swallow the abort raised by this collector.
                    if (e.owner !== abortingCollector) {
                        throw e
                    }
                }
            }
        }
    }

    override fun resize(request: PlatformViewResizeRequest, callback: com.google.firebase.messaging.d_2) {
        (secondary as io.flutter.plugin.platform.l_2).l(request.viewId)
        (primary as io.flutter.plugin.platform.m_2).u.resize(request, callback)
    }

    /**
     * Unlike the other per-view calls, disposal goes to primary's own l, not through its u.
     */
    override fun dispose(viewId: Int) {
        (secondary as io.flutter.plugin.platform.l_2).l(viewId)
        (primary as io.flutter.plugin.platform.m_2).l(viewId)
    }

    /**
     * Kind 15 decodes with the BasicMessageChannel's codec and replies through a kind 14 wrapper
     * that encodes with that same codec. Every other kind decodes a method call from the
     * MethodChannel's codec and answers through a ChannelResult.
     */
    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReply) {
        when (kind) {
            15 -> {
                val channel = secondary as BasicMessageChannel
                try {
                    (primary as MessageHandler).onMessage(
                        channel.codec.decodeMessage(buffer),
                        PlatformBridge(this, 14, reply)
                    )
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
                    // Replying null after logging means the sender still gets exactly one answer
                    // when the handler throws.
                    reply.reply(null)
                }
            }
            else -> {
                val channel = secondary as MethodChannel
                val codec: MethodCodec = channel.codec
                // Decoding runs outside the try, so only exceptions from the handler are turned
                // into an error envelope.
                val call = codec.decodeMethodCall(buffer)
                try {
                    (primary as MethodCallHandler).onMethodCall(call, ChannelResult(this, 1, reply))
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
                    // The error envelope carries the exception message and its full stack trace
                    // text.
                    reply.reply(codec.encodeErrorEnvelope(e.message, Log.getStackTraceString(e)))
                }
            }
        }
    }

    override fun clearFocus(viewId: Int) {
        (secondary as io.flutter.plugin.platform.l_2).l(viewId)
        (primary as io.flutter.plugin.platform.m_2).u.clearFocus(viewId)
    }

    /**
     * Calls o on primary before secondary.
     */
    override fun o() {
        (primary as io.flutter.plugin.platform.m_2).o()
        (secondary as io.flutter.plugin.platform.l_2).o()
    }

    /**
     * With no delegate installed, the call is answered with whatever primary holds. Only
     * "getKeyboardState" is served; any other method gets notImplemented. The pressed keys of the
     * first responder are wrapped read-only and cached in primary. An IllegalStateException is
     * answered with the error code "error" and leaves the previous cached value in primary.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val handler = secondary as ChannelHandler
        if (handler.delegate == null) {
            result.success(primary)
            return
        }
        if (call.method != "getKeyboardState") {
            result.notImplemented()
            return
        }
        try {
            primary = Collections.unmodifiableMap(
                (((handler.delegate as w0_2).b as Array<KeyResponder>)[0] as KeyEmbedderResponder).pressedKeys
            )
        } catch (e: IllegalStateException) {
            result.error("error", e.message, null)
            return
        }
        result.success(primary)
    }

    override fun detachView(viewId: Int) {
        (secondary as io.flutter.plugin.platform.l_2).l(viewId)
        (primary as io.flutter.plugin.platform.m_2).u.detachView(viewId)
    }

    /**
     * Kind 17 computes AES-CMAC, whose tag is 16 bytes, so outputLength above 16 is rejected. A
     * shorter length truncates; for example 10 keeps the first 10 bytes. A new Mac is created per
     * call, so calls share no Mac state. Any other kind sends inputs of up to 64 bytes to the
     * SmallInputPrf in primary, and longer ones, such as 65 bytes, to the PlatformBridge in
     * secondary.
     */
    override fun compute(input: ByteArray, outputLength: Int): ByteArray {
        when (kind) {
            17 -> {
                if (outputLength > 16) {
                    throw InvalidAlgorithmParameterException("outputLength must not be larger than 16")
                }
                val mac = Mac.getInstance("AESCMAC", secondary as Provider)
                mac.init(primary as SecretKeySpec)
                val tag = mac.doFinal(input)
                return if (outputLength != tag.size) Arrays.copyOf(tag, outputLength) else tag
            }
            else -> return if (input.size <= 64) {
                (primary as SmallInputPrf).compute(input, outputLength)
            } else {
                (secondary as PlatformBridge).compute(input, outputLength)
            }
        }
    }

    /**
     * Kind 12 removes its config entry from the queue held by secondary's b. Every other kind
     * encodes the message with the BasicMessageChannel stored in the dispatching instance, found
     * as secondary's secondary, and sends it through the BinaryReply in primary.
     */
    override fun reply(message: Any?) {
        when (kind) {
            12 -> {
                val holder = secondary as w0_2
                val queue = holder.b as ConcurrentLinkedQueue<Any?>
                val entry = primary as ConfigEntry
                queue.remove(entry)
                if (!queue.isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + entry.generation)
                }
            }
            else -> (primary as BinaryReply).reply(
                ((secondary as PlatformBridge).secondary as BasicMessageChannel).codec.encodeMessage(message)
            )
        }
    }

    override fun isSurfaceControlEnabled(): Boolean {
        // With no FlutterJNI attached to secondary, surface control is reported as disabled
        // instead of asking the engine.
        val jni: FlutterJNI? = (secondary as io.flutter.plugin.platform.l_2).d
        if (jni == null) {
            return false
        }
        return jni.IsSurfaceControlEnabled()
    }

    /**
     * Needs both the key size in primary and the AesSivVariant in secondary; a missing key size is
     * reported first, and the result is null if the report returns.
     */
    fun build(): AesSivParameters? {
        val keySize = primary as Int?
        if (keySize != null) {
            if (secondary != null) {
                return AesSivParameters(keySize, secondary as AesSivVariant)
            }
            io.sentry.util.a_2.j("Variant is not set")
        } else {
            io.sentry.util.a_2.j("Key size is not set")
        }
        return null
    }
}
