/*
 * Stand-in for the SDK's GPIO port of the expansion connector (fr.norvodor.sdk.hdk.cone), which
 * the device's GPIO service hands out. The pins only record their state.
 */
package fr.norvodor.sdk.hdk.cone;

import android.content.Context;

import fr.norvodor.sdk.utils.core.CpcResult;
import io.reactivex.Single;

public final class GpioPort {
    private boolean pin3;
    private boolean pinEn;

    private GpioPort() {
    }

    public CpcResult.RESULT setPin3(boolean on) {
        pin3 = on;
        return CpcResult.RESULT.OK;
    }

    public CpcResult.RESULT setPinEn(boolean on) {
        pinEn = on;
        return CpcResult.RESULT.OK;
    }

    public void close() {
    }

    public static final class GpioManager {
        private static final GpioManager INSTANCE = new GpioManager();

        public static GpioManager get() {
            return INSTANCE;
        }

        public Single<GpioPort> getGpioSingle(Context context) {
            return Single.fromCallable(GpioPort::new);
        }
    }
}
