/*
 * Downloads an update APK over HTTPS, checks it, and hands it to the system installer, reporting
 * each stage to a callback as a map with a "state" key (downloading, failed, installing,
 * permission_required). downloadApk streams the body to a file while hashing it, and throws
 * UpdateException with a short code when any check fails. verifyApkPackage then compares the
 * archive's package name, version code and signing-certificate digests with the installed app.
 * installApk either opens the installer or, without install permission, sends the user to the
 * unknown-sources settings and sets the pending flags. The single-thread executor, the downloading
 * flag, cancelled and downloadFile are the state shared with callers on other threads.
 */
package app.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.skyee2026.myapp.MainActivity
import filesystem.DirectoryCreateException
import filesystem.FileOperationException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class UpdateDownloader(
    activity: MainActivity,
    val callback: (Map<String, Any?>) -> Unit,
) {
    val activity: Activity = activity

    /**
     * One worker thread, so queued tasks run one after another and never overlap.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Claimed with compareAndSet(false, true) by the startDirectUpdate handler before a task is
     * queued, so only one download can be started at a time.
     */
    val downloading = AtomicBoolean(false)

    /**
     * Polled before every buffer read in downloadApk, so setting it from another thread stops a
     * download within one read; it also silences reportError.
     */
    @Volatile var cancelled = false

    /**
     * Read by resumeDirectInstall to retry installing; volatile so a value written on one thread
     * is seen on another.
     */
    @Volatile var downloadFile: File? = null

    /**
     * Set when installApk finds the install permission missing and cleared once it goes on to open
     * the installer.
     */
    var permissionPending = false

    /**
     * Set just before the unknown-sources settings screen is opened and reset if that screen can't
     * be started.
     */
    var settingsPending = false

    /**
     * Before Android O there is no per-app install permission, so installs always count as
     * allowed; from O on, the package manager decides.
     */
    fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    /**
     * Does network I/O, so it must not run on the main thread. Returns normally only when every
     * check passes; any failure throws, and a partially written targetFile is left in place.
     */
    fun downloadApk(
        downloadUrl: String,
        targetFile: File,
        expectedSha: String,
        expectedSize: Long,
    ) {
        // Sent before connecting, so listeners see the downloading state even if the connection
        // then fails.
        callback(
            mapOf(
                "state" to "downloading",
                "progress" to 0.0,
                "receivedBytes" to 0L,
                "totalBytes" to if (expectedSize > 0L) expectedSize else 0L,
            ),
        )

        // A non-HTTP scheme yields another connection type, the as? cast gives null and this
        // becomes invalid_url; a malformed string makes URL() throw instead.
        val connection = URL(downloadUrl).openConnection() as? HttpURLConnection
            ?: throw UpdateException("invalid_url")

        try {
            connection.instanceFollowRedirects = true
            // Timeouts are in milliseconds: 20 s to connect and 30 s of silence allowed between
            // reads.
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
            connection.connect()

            val responseCode = connection.responseCode

            // Any status outside 2xx fails, including a 3xx that was not followed.
            if (responseCode !in 200..299) {
                throw UpdateException("http_error")
            }

            // Redirects must not leave HTTPS
            val finalUrl = connection.url
            // connection.url gives the address reached after redirects, which is why it is read
            // only after connect().
            if (!finalUrl.protocol.equals("https", ignoreCase = true)) {
                throw UpdateException("insecure_redirect")
            }

            // Returns -1 when the server sends no Content-Length.
            val contentLength = connection.contentLengthLong

            // The caller's expected size takes precedence over the header; 0 means the total is
            // unknown.
            val totalBytes = when {
                expectedSize > 0L -> expectedSize
                contentLength > 0L -> contentLength
                else -> 0L
            }

            var receivedBytes = 0L
            // Starts at -1, the same value used for an unknown total, so when the total is unknown
            // no progress callbacks are sent inside the loop; with a known total the first chunk
            // reports 0 or more.
            var lastProgress = -1
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

            connection.inputStream.buffered().use { input ->
                targetFile.outputStream().buffered().use { output ->
                    while (true) {
                        // Either the cancelled flag or thread interruption aborts with
                        // download_cancelled, and the use blocks close both streams on the way
                        // out.
                        if (cancelled || Thread.currentThread().isInterrupted) {
                            throw UpdateException("download_cancelled")
                        }

                        // Blocks until data arrives or readTimeout expires; -1 marks the end of
                        // the stream.
                        val read = input.read(buffer)

                        if (read < 0) {
                            break
                        }

                        output.write(buffer, 0, read)
                        // Hashes exactly the bytes written, so the checksum describes the file on
                        // disk.
                        digest.update(buffer, 0, read)

                        receivedBytes += read

                        // Whole percent, e.g. 1,500,000 of 3,000,000 bytes gives 50; capped at 100
                        // when more bytes arrive than the total.
                        val progress = if (totalBytes > 0L) {
                            ((receivedBytes * 100L) / totalBytes).coerceIn(0L, 100L).toInt()
                        } else {
                            -1
                        }

                        // Report only when the whole-percent progress changes
                        if (progress != lastProgress) {
                            lastProgress = progress

                            // Sends a fraction rather than the percent, e.g. 0.5 for the case
                            // above, or -1.0 when the total is unknown.
                            callback(
                                mapOf(
                                    "state" to "downloading",
                                    "progress" to if (totalBytes > 0L) {
                                        (receivedBytes.toDouble() / totalBytes.toDouble()).coerceIn(
                                            0.0,
                                            1.0,
                                        )
                                    } else {
                                        -1.0
                                    },
                                    "receivedBytes" to receivedBytes,
                                    "totalBytes" to totalBytes,
                                ),
                            )
                        }
                    }
                }
            }

            if (receivedBytes <= 0L) {
                throw UpdateException("empty_download")
            }

            // An exact byte count is required only when the caller gave a size; the Content-Length
            // header is never compared.
            if (expectedSize > 0L && receivedBytes != expectedSize) {
                throw UpdateException("size_mismatch")
            }

            // Two lower-case hex digits per byte, 64 characters for SHA-256.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            // Accepts surrounding spaces, upper case and colon-separated pairs, e.g. " AB:cd "
            // becomes "abcd".
            val normalizedExpectedSha = expectedSha.trim()
                .replace(":", "")
                .lowercase(Locale.ROOT)

            // An empty expected hash skips the checksum check.
            if (normalizedExpectedSha.isNotEmpty() && actualSha != normalizedExpectedSha) {
                throw UpdateException("checksum_mismatch")
            }
        } finally {
            // Runs after success and after every throw.
            connection.disconnect()
        }
    }

    /**
     * Suppressed once cancelled is set, so a cancelled download does not also surface as a
     * failure.
     */
    fun reportError(code: String) {
        if (!cancelled) {
            callback(
                mapOf(
                    "state" to "failed",
                    "code" to code,
                ),
            )
        }
    }

    /**
     * Returns true once the installer activity is started; every failure, including a file outside
     * the FileProvider's configured paths, is reported as installer_unavailable and returns false.
     */
    fun openInstaller(file: File): Boolean = try {
        // The authority must match a provider declared under this package name, or getUriForFile
        // throws and the catch below reports it.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.update_file_provider",
            file,
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without the file itself being made readable
            // to other apps.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // No app on the device handles this intent.
        if (intent.resolveActivity(activity.packageManager) == null) {
            reportError("installer_unavailable")
            false
        } else {
            activity.startActivity(intent)
            callback(mapOf("state" to "installing"))
            true
        }
    } catch (_: Exception) {
        reportError("installer_unavailable")
        false
    }

    /**
     * Returns true without installing anything when only the settings screen was opened;
     * installing then has to be started again, as resumeDirectInstall does.
     */
    fun installApk(file: File): Boolean {
        if (!canInstallPackages()) {
            permissionPending = true

            callback(mapOf("state" to "permission_required"))

            // Reached only on Android O and later, where ACTION_MANAGE_UNKNOWN_APP_SOURCES exists.
            return try {
                settingsPending = true

                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )

                true
            } catch (_: Exception) {
                settingsPending = false
                reportError("permission_settings_unavailable")
                false
            }
        }

        permissionPending = false

        return openInstaller(file)
    }

    /**
     * Throws UpdateException unless the archive parses, carries this app's package name, has a
     * higher version code than the installed one (equal to expectedVersion when that is positive)
     * and has the same signing-certificate digests. E.g. installed 41, archive 42, expected 42
     * passes; expected 43 gives version_mismatch; archive 41 gives version_not_newer.
     */
    fun verifyApkPackage(file: File, expectedVersion: Long) {
        val packageManager = activity.packageManager

        // On P and later GET_SIGNING_CERTIFICATES fills signingInfo, and before P GET_SIGNATURES
        // fills signatures, which is what getSignatureDigests reads on each side.
        val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        // TIRAMISU added the PackageInfoFlags overload; a null result means the file is not a
        // parsable APK.
        val apkPackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(archiveFlags.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(file.absolutePath, archiveFlags)
        } ?: throw UpdateException("invalid_apk")

        if (apkPackageInfo.packageName != activity.packageName) {
            throw UpdateException("package_mismatch")
        }

        val installedFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        val installedPackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.PackageInfoFlags.of(installedFlags.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(activity.packageName, installedFlags)
        }

        @Suppress("DEPRECATION")
        val apkVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            apkPackageInfo.longVersionCode
        } else {
            apkPackageInfo.versionCode.toLong()
        }

        @Suppress("DEPRECATION")
        val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installedPackageInfo.longVersionCode
        } else {
            installedPackageInfo.versionCode.toLong()
        }

        if (apkVersion <= installedVersion) {
            throw UpdateException("version_not_newer")
        }

        if (expectedVersion > 0L && apkVersion != expectedVersion) {
            throw UpdateException("version_mismatch")
        }

        val apkSignatures = getSignatureDigests(apkPackageInfo)
        val installedSignatures = getSignatureDigests(installedPackageInfo)

        // Set equality ignores order; an empty archive set is refused so that it can never match
        // an empty installed set.
        if (apkSignatures.isEmpty() || apkSignatures != installedSignatures) {
            throw UpdateException("signature_mismatch")
        }
    }

    companion object {
        /** SHA-256 hex digests of the package's signing certificates. */
        @JvmStatic
        fun getSignatureDigests(packageInfo: PackageInfo): LinkedHashSet<String> {
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Missing signing data gives an empty array and so an empty set.
                packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures ?: emptyArray()
            }

            // Each certificate's encoded bytes are hashed separately; the linked set drops
            // duplicates and keeps first-seen order.
            return signatures.mapTo(linkedSetOf()) { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }
        }

        /** Renames [source] to [target], falling back to copy and delete. */
        @JvmStatic
        fun moveFile(source: File, target: File) {
            // renameTo can fail, for example across filesystems; a false result falls through to
            // the copy path.
            if (source.renameTo(target)) {
                return
            }

            // Only a missing source is treated as an error here; any other rename failure is
            // handled by copying.
            if (!source.exists()) {
                throw FileOperationException(
                    "The source file doesn't exist.",
                    source,
                    null,
                )
            }

            if (target.exists()) {
                // File.delete fails on a non-empty directory, so replacing such a target throws
                // here.
                val isDeleted = target.delete()

                if (!isDeleted) {
                    throw FileOperationException(
                        "Tried to overwrite the destination, but failed to delete it.",
                        source,
                        target,
                    )
                }
            }

            if (source.isDirectory) {
                // The target directory is created first, and copyRecursively then fills it with
                // the source tree.
                if (!target.mkdirs()) {
                    throw DirectoryCreateException(
                        "Failed to create target directory.",
                        source,
                        target,
                    )
                }
                source.copyRecursively(target, overwrite = true)
            } else {
                // Failure to create the parent is ignored here; outputStream() then throws when it
                // can't open the file.
                target.parentFile?.mkdirs()

                source.inputStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var bytesRead: Int

                        while (input.read(buffer).also { bytesRead = it } >= 0) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }
            }

            // Deleting the source is best effort: when it fails, the copy stays in place and
            // deletion is requested again at VM exit.
            val isDeleted = source.deleteRecursively()

            if (!isDeleted) {
                source.deleteOnExit()
            }
        }
    }
}
