/*
 * Runs the whole update as one Runnable, with the steps in a fixed order. Each step must succeed
 * before the next starts, so a throw at any point skips everything after it, including the move
 * and the install.
 */
package app.update

import java.io.File

/**
 * Downloads into [partialFile], checks the package, moves it to [apkFile] and installs it. A
 * failure is reported once with its code and removes the partial file; the download slot is
 * freed at the end either way.
 */
class DirectUpdateTask(
    val update: UpdateDownloader,
    val partialFile: File,
    val apkFile: File,
    val downloadUrl: String,
    val expectedSha: String,
    val expectedSize: Long,
    val expectedVersion: Long,
) : Runnable {
    override fun run() {
        try {
            update.downloadApk(downloadUrl, partialFile, expectedSha, expectedSize)
            update.verifyApkPackage(partialFile, expectedVersion)
            // The move comes only after both checks pass, so apkFile is never filled from an
            // unchecked download.
            UpdateDownloader.moveFile(partialFile, apkFile)
            update.downloadFile = apkFile
            update.installApk(apkFile)
        } catch (e: UpdateException) {
            partialFile.delete()
            update.reportError(e.code)
        } catch (e: Exception) {
            partialFile.delete()
            update.reportError("download_failed")
        } finally {
            update.downloading.set(false)
        }
    }
}
