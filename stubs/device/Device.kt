// Stand-in for what a device knows of the installed app and offers it (Robolectric has neither): the
// certificate the app was installed with, and the system installer, an activity for the APK view intent.
package device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.CertificateFactory
import org.robolectric.Shadows.shadowOf

object Device {
    val INSTALLER = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")

    /** [certificate]: the app's signing certificate (DER or PEM), or null for none. */
    @JvmStatic
    fun setUp(context: Context, certificate: File?) {
        val packages = shadowOf(context.packageManager)
        if (certificate != null) {
            val signature = certificate.inputStream().use {
                Signature(CertificateFactory.getInstance("X.509").generateCertificate(it).encoded)
            }
            packages.getInternalMutablePackageInfo(context.packageName).signingInfo =
                SigningInfo(SigningDetails.SignatureSchemeVersion.JAR, listOf(signature), null, null)
        }
        packages.addActivityIfNotPresent(INSTALLER)
        packages.addIntentFilterForActivity(
            INSTALLER,
            IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
            },
        )
    }
}
