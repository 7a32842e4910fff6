/*
 * Stand-in for the SDK's serial service connector (fr.norvodor.sdk.serial.SerialFactory): it
 * hands the listener a new SerialCom (see there) at once.
 */
package fr.norvodor.sdk.serial;

import android.content.Context;

import fr.norvodor.sdk.utils.io.InstanceListener;

public class SerialFactory {

    public static void getDirectInstance(Context context, InstanceListener<SerialCom> listener) {
        listener.onCreated(new SerialCom());
    }
}
