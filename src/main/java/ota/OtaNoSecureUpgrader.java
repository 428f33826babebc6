package ota;

import android.content.Context;

/**
 * The upgrade of OtaSecureUpgrader over the same GATT service, without its secure parts: the
 * whole file is the image, sent after the prepare and size commands, with no app info before it
 * and no signature after it. The steps and the status codes are OtaSecureUpgrader's.
 */
public class OtaNoSecureUpgrader extends OtaSecureUpgrader {

    public OtaNoSecureUpgrader(Context context, String deviceAddress,
            String patchFilePath, Callback callback) {
        super(context, deviceAddress, patchFilePath, callback, false);
    }
}
