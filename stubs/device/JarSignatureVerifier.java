// Stand-in for the device's APK signature check (android.util.apk.ApkSignatureVerifier), a Robolectric
// shadow: the host can read neither v2/v3 signing blocks nor, with the framework's own jar reader, a JAR
// signature. This verifies the APK's JAR (v1) signature with java.util.jar, every entry signed by the
// same signers, and hands those signers to the framework's package parser.
package device;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class JarSignatureVerifier {
    @Implementation
    protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        try (JarFile jar = new JarFile(apkPath, true)) {
            Set<Certificate> signers = null;
            byte[] buffer = new byte[8192];
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // An entry's signers are known, and checked against its digest, once it is read through.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) >= 0) {
                    }
                }
                Set<Certificate> entrySigners = new LinkedHashSet<>();
                CodeSigner[] codeSigners = entry.getCodeSigners();
                for (CodeSigner signer : codeSigners == null ? new CodeSigner[0] : codeSigners) {
                    entrySigners.add(signer.getSignerCertPath().getCertificates().get(0));
                }
                // Here both an unsigned entry and a mismatch give
                // INSTALL_PARSE_FAILED_NO_CERTIFICATES. The framework reports mismatched entries
                // as INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES.
                if (entrySigners.isEmpty() || (signers != null && !signers.equals(entrySigners))) {
                    return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
                            "Entry " + entry.getName() + " is not signed like the others in " + apkPath);
                }
                signers = entrySigners;
            }
            if (signers == null) {
                return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No signed entries in " + apkPath);
            }
            Signature[] signatures = new Signature[signers.size()];
            int index = 0;
            for (Certificate certificate : signers) {
                signatures[index++] = new Signature(certificate.getEncoded());
            }
            return input.success(new SigningDetails(signatures, SigningDetails.SignatureSchemeVersion.JAR));
        } catch (Exception e) {
            return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
                    "Failed to collect certificates from " + apkPath, e);
        }
    }
}
