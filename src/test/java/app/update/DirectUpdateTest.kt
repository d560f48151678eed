/*
 * Drives the direct update flow end to end through the update channel: calls go in as encoded
 * method calls, and progress comes back as encoded events recorded by the activity's messenger.
 * Each attempt waits on the handler's background executor and then drains the main looper, so
 * every event exists before the assertions run. Tests cover success, the install permission step,
 * each failure code and cancellation on destroy.
 */
package app.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.skyee2026.myapp.MainActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import device.Device
import filesystem.FileOperationException
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import messaging.MethodCall
import messaging.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updates served over HTTPS on loopback from the APKs and keys that the build makes in target/update. */
@RunWith(RobolectricTestRunner::class)
class DirectUpdateTest {
    private val dir = File("target/update")
    private val codec = StandardMethodCodec.INSTANCE
    /**
     * setup() takes the activity through create, start and resume, so its channels are bound
     * before any call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Port 0 lets the OS pick a free port, and start reads it back from server.address.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Before
    fun setUp() {
        val password = "password".toCharArray()
        // The key store holds the TLS server key and certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "localhost.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        // Null trust managers and randomness mean JSSE defaults; only the server side presents a
        // key.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path)
            // A missing file answers 404, except a name of empty, which answers 200; length -1
            // sends no body, and a 0-byte file sends an empty one.
            exchange.sendResponseHeaders(if (file.isFile || file.name == "empty") 200 else 404, if (file.isFile) file.length() else -1)
            exchange.responseBody.use { if (file.isFile) file.inputStream().copyTo(it) }
        }
        server.start()
        Device.setUp(activity, File(dir, "app.cer"))
    }

    @After
    fun tearDown() = server.stop(0)

    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? =
        codec.decodeEnvelope(activity.messenger.deliver(MainActivity.UPDATE_CHANNEL, codec.encodeMethodCall(MethodCall(method, arguments)))!!)

    /**
     * Decoding a duplicate leaves each recorded buffer's position unchanged, so events() can run
     * again on the same messages.
     */
    private fun events() = activity.messenger.sent.map { codec.decodeMethodCall(it.second!!.duplicate()).arguments as Map<*, *> }

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02X".format(it) }

    /** Starts an update of [name] and waits for its task; by default with the file's right hash and size. */
    private fun start(name: String, sha: String? = null, size: Long? = null, url: String? = null): Any? {
        val file = File(dir, name)
        // A missing file gets an empty hash and size 0, since File.length gives 0 for it.
        val queued = call("startDirectUpdate", mapOf(
            "downloadUrl" to (url ?: "https://127.0.0.1:${server.address.port}/$name"),
            "sha256" to (sha ?: if (file.isFile) sha256(file) else ""),
            "expectedSize" to (size ?: file.length()),
            "expectedVersionCode" to 2,
        ))
        // Blocking on an empty task queued behind the download, then idling the main looper, lets
        // events posted back to the main thread arrive.
        activity.directUpdateHandler.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        return queued
    }

    @Test
    fun startDirectUpdateDownloadsVerifiesAndAsksForTheInstallPermission() {
        assertEquals(true, start("app-v2.apk"))
        val states = events().map { it["state"] }
        // Downloading repeats with progress; the final state asks for install permission, which
        // has not been granted yet.
        assertEquals(listOf("downloading", "permission_required"), states.distinct())
        assertEquals(1.0, events()[states.lastIndexOf("downloading")]["progress"])
        val apk = activity.directUpdateHandler.downloadFile!!
        assertEquals("app-direct-2.apk", apk.name)
        // Only the finished file remains; the .download partial next to it is gone.
        assertFalse(File(apk.parentFile, "app-direct-2.apk.download").exists())
        // Without the permission, the app opens the unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.directUpdateHandler.downloading.get())
    }

    @Test
    fun resumeDirectInstallOpensTheInstallerOnceAllowed() {
        start("app-v2.apk")
        // Drops the settings intent from the first start so that the next intent read is the
        // installer's.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("resumeDirectInstall"))
        assertEquals("installing", events().last()["state"])
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.skyee2026.myapp.update_file_provider/update_downloads/app-direct-2.apk", installer.data.toString())
        assertEquals(Device.INSTALLER, installer.resolveActivity(activity.packageManager))
    }

    @Test
    fun openGooglePlayFallsBackToTheStorePage() {
        assertEquals(true, call("openGooglePlay"))
        assertEquals("https://play.google.com/store/apps/details?id=com.skyee2026.myapp", shadowOf(activity).nextStartedActivity.dataString)
    }

    /** The update fails with [code] alone, removes its partial file and frees the download slot. */
    private fun assertFails(code: String, attempt: () -> Any?) {
        activity.messenger.sent.clear()
        attempt()
        // code also labels each assertion, so a failure names the case.
        assertEquals(code, listOf(mapOf("state" to "failed", "code" to code)), events().filter { it["state"] == "failed" })
        assertFalse(code, activity.directUpdateHandler.downloading.get())
        assertFalse(code, activity.getExternalFilesDir("Download")!!.listFiles()!!.any { it.name.endsWith(".download") })
    }

    @Test
    fun downloadFailuresAreReportedOnceWithTheirCode() {
        assertFails("invalid_url") { start("app-v2.apk", url = "http://localhost/app-v2.apk") }
        assertFails("http_error") { start("missing.apk") }
        assertFails("size_mismatch") { start("app-v2.apk", size = 100) }
        assertFails("checksum_mismatch") { start("app-v2.apk", sha = "00".repeat(32)) }
        // With size 0 and an empty hash, the checks meet a body with no bytes.
        assertFails("empty_download") { start("empty") }
    }

    // One package check a test: the host keeps an archive's first parse for its path, and every
    // attempt downloads to the same partial file.
    @Test
    fun anOlderVersionIsRefused() = assertFails("version_not_newer") { start("app-v1.apk") }

    @Test
    fun anotherPackageIsRefused() = assertFails("package_mismatch") { start("other-package-v2.apk") }

    @Test
    fun anotherSignerIsRefused() = assertFails("signature_mismatch") { start("other-signer-v2.apk") }

    @Test
    fun aSecondUpdateWhileOneRunsIsRefusedAndDestroyCancels() {
        // A running download makes start answer false and send nothing.
        activity.directUpdateHandler.downloading.set(true)
        assertEquals(false, start("app-v2.apk"))
        assertEquals(emptyList<Any>(), events())
        // Destroying the activity is expected to cancel the handler and shut down its executor.
        controller.destroy()
        assertTrue(activity.directUpdateHandler.cancelled)
        assertTrue(activity.directUpdateHandler.executor.isShutdown)
    }

    @Test
    fun moveFileCopiesWhenRenameFailsAndRefusesAnUndeletableTarget() {
        val root = File(activity.cacheDir, "move").apply { mkdirs() }
        val source = File(root, "a.apk").apply { writeText("apk") }
        val target = File(root, "missing/parent/b.apk")
        // The target's parent folders do not exist, so rename fails and moveFile must copy
        // instead.
        assertFalse(source.renameTo(target))
        UpdateDownloader.moveFile(source, target)
        assertEquals("apk", target.readText())
        assertFalse(source.exists())

        // File.delete cannot remove a non-empty directory, which forces the overwrite failure.
        val busy = File(root, "busy").apply { mkdirs(); File(this, "child").writeText("x") }
        val error = assertThrows(FileOperationException::class.java) { UpdateDownloader.moveFile(target, busy) }
        assertEquals("Tried to overwrite the destination, but failed to delete it.", error.message)
        // source is gone after the first move, so moving it again fails too.
        assertThrows(FileOperationException::class.java) { UpdateDownloader.moveFile(source, target) }
    }
}
