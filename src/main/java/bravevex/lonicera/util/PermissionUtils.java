/*
 * canWrite and canRead report fingerprint hardware state through FingerprintManagerCompat: whether
 * a sensor is present and whether any fingerprint is enrolled.
 */
package bravevex.lonicera.util;

import android.content.Context;

public class PermissionUtils {

    public static boolean canWrite(Context context) {
        return androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    public static boolean canRead(Context context) {
        return androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

}
