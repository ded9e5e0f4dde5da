// Stand-in for the com.touchid.fingerprint library (fingerprint check), written for this project.
package com.touchid.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Fingerprint sign-in helper; only the availability check is used.
 */
public class FingerprintVerifyManager
{
    /**
     * 1 when the device has a fingerprint sensor with at least one enrolled finger, otherwise 0.
     */
    public static int canAuthenticate(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return 0;
        }
        try
        {
            FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints())
            {
                return 1;
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        return 0;
    }
}
