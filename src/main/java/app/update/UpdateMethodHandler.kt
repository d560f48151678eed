/*
 * Routes platform method calls for the direct update flow. startDirectUpdate validates the URL,
 * claims directUpdateHandler's downloading flag and queues a DirectUpdateTask on its executor.
 * resumeDirectInstall retries installing the last downloaded file, and openGooglePlay opens the
 * app's store listing. Every handled method answers with a Boolean through result.success, and
 * failures in the update path are also sent through reportError.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import com.skyee2026.myapp.MainActivity
import java.io.File

/**
 * Kind 0 forwards every call to MainActivity. Other kinds handle the direct-update methods.
 */
class UpdateMethodHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (kind) {
            0 -> MainActivity.handleMethodCall(activity, call, result)

            else -> {
                when (call.method) {
                    "startDirectUpdate" -> {
                        // Missing arguments become an empty string or 0L; reading them as Number
                        // accepts both Int and Long values from the caller.
                        val downloadUrl = call.argument<String>("downloadUrl").orEmpty()
                        val expectedSha = call.argument<String>("sha256").orEmpty()

                        val expectedVersion = call.argument<Number>("expectedVersionCode")?.toLong() ?: 0L

                        val expectedSize = call.argument<Number>("expectedSize")?.toLong() ?: 0L

                        val update = activity.directUpdateHandler
                        val context: Context = update.activity
                        val downloading = update.downloading

                        // Only non-blank HTTPS hosts are accepted
                        val isValidUrl = try {
                            val uri = Uri.parse(downloadUrl.trim())
                            // uri.scheme may be null; the nullable equals extension then yields
                            // false instead of throwing.
                            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
                        } catch (_: Exception) {
                            false
                        }

                        // Rejected before the flag is claimed, so a bad URL never blocks later
                        // downloads.
                        if (!isValidUrl) {
                            update.reportError("invalid_url")
                            result.success(false)
                            return
                        }

                        // Only one caller can flip the flag; a concurrent or already-running
                        // download gets false without any failure callback.
                        if (!downloading.compareAndSet(false, true)) {
                            result.success(false)
                            return
                        }

                        // App-specific external storage needs no storage permission; when it is
                        // unavailable, files/updates in internal storage is used instead.
                        val targetDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            ?: File(context.filesDir, "updates")

                        if (!targetDir.exists() && !targetDir.mkdirs()) {
                            // The flag was claimed above and must be released on this early exit,
                            // or every later start would see a download in progress.
                            downloading.set(false)
                            update.reportError("storage_unavailable")
                            result.success(false)
                            return
                        }

                        // E.g. expectedVersion 42 gives app-direct-42.apk, and 0 gives
                        // app-direct-latest.apk.
                        val versionLabel = expectedVersion.takeIf { it > 0L }?.toString() ?: "latest"

                        val apkFile = File(targetDir, "app-direct-$versionLabel.apk")
                        val partialFile = File(targetDir, "app-direct-$versionLabel.apk.download")

                        update.executor.execute(
                            DirectUpdateTask(
                                update,
                                partialFile,
                                apkFile,
                                downloadUrl,
                                expectedSha,
                                expectedSize,
                                expectedVersion,
                            ),
                        )

                        // true means only that the task was queued, not that the download
                        // succeeded.
                        result.success(true)
                    }

                    "resumeDirectInstall" -> {
                        val update = activity.directUpdateHandler
                        val file = update.downloadFile

                        // isFile is false for a deleted file or a directory, so a stale
                        // downloadFile reports download_missing.
                        val started = if (file != null && file.isFile) {
                            // May return true after only opening the permission settings.
                            update.installApk(file)
                        } else {
                            update.reportError("download_missing")
                            false
                        }

                        result.success(started)
                    }

                    "openGooglePlay" -> {
                        val packageName = activity.packageName

                        val marketIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName"),
                        ).apply {
                            // Restricts the intent to the Play Store app, so another app handling
                            // market links can't receive it.
                            setPackage("com.android.vending")
                        }

                        var didLaunch = false

                        // Exceptions are swallowed so that the web-page fallback still gets a
                        // chance to run.
                        try {
                            if (marketIntent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(marketIntent)
                                didLaunch = true
                            }
                        } catch (_: Exception) {
                        }

                        // Fall back to the Play Store web page
                        if (!didLaunch) {
                            try {
                                activity.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "https://play.google.com/store/apps/details?id=" + packageName,
                                        ),
                                    ),
                                )
                                didLaunch = true
                            } catch (_: Exception) {
                            }
                        }

                        // false only when both the market intent and the web intent failed.
                        result.success(didLaunch)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
