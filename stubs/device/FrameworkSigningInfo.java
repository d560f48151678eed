// Stand-in for the device's SigningInfo: Robolectric's own shadow answers only signers set on it, so
// none that the package parser or the installed app's record hold. Listing this empty shadow lets the
// framework's SigningInfo answer from its signing details, as on a device.
package device;

import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class FrameworkSigningInfo {
}
