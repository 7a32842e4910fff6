package com.melbevio.keylink.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.XPIK100M356SIMPLEPROTOCOLService;
import com.melbevio.keylink.services.XPIRXPPService;
import com.melbevio.keylink.services.XPITXPPService;
import com.melbevio.keylink.services.ZEBRAMC3300RService;
import com.melbevio.keylink.services.norvodor.NorvodorAutonomousIClassSEService;
import com.melbevio.keylink.services.pritanex.PritanexService;
import com.melbevio.keylink.services.xpid.CustomService;
import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;
import com.melbevio.keylink.services.xpid.XPIDFarPointeService;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDOmniKeyService;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;

import java.util.HashMap;

public class Util {

    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundMap = new HashMap<>();

    /**
     * Loads the tag beep as sound 1, the one the UHF readers play for each inventory round.
     */
    public static void initSoundPool(Context context) {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundMap.put(1, soundPool.load(context, R.raw.beep, 1));
    }

    /**
     * Plays a sound loaded by initSoundPool; loop is the number of repeats (0 plays it once).
     */
    public static void play(int sound, int loop) {
        if (soundPool != null && soundMap.containsKey(sound)) {
            soundPool.play(soundMap.get(sound), 1, 1, 0, loop, 1);
        }
    }

    /**
     * The reader service class that a KEY_CURRENT_SERVICE / KEY_SET_SERVICE value names, or null
     * for KEY_SERVICE_CLOSED, KEY_SERVICE_FAILED, "" and any unknown value.
     */
    public static Class<?> getServiceClass(String serviceKey) {
        switch (serviceKey) {
            case "KEY_XPID_XPRESSPROX_SRV": return XPIDXPressProxService.class;
            case "KEY_ZEBRA_MC3300R_SRV": return ZEBRAMC3300RService.class;
            case "KEY_XPIT_XPRESSPROX_SRV": return XPITXPPService.class;
            case "KEY_XPIR_XPRESSPROX_SRV": return XPIRXPPService.class;
            case "KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV": return XPIK100M356SIMPLEPROTOCOLService.class;
            case "KEY_XPID_OMNIKEY_SRV": return XPIDOmniKeyService.class;
            case "KEY_XPID_ICLASSSE_SRV": return XPIDIClassSEService.class;
            case "KEY_CPC_AUTOICLASSSE_SRV": return NorvodorAutonomousIClassSEService.class;
            case "KEY_XPID_AND10UHF_SRV": return XPIDAND10R2000Service.class;
            case "KEY_PRITANEX_SRV": return PritanexService.class;
            case "KEY_XPID_FARPOINTE_SRV": return XPIDFarPointeService.class;
            case "KEY_XPID_CUSTOM_SRV": return CustomService.class;
        }
        return null;
    }

    /**
     * True when the reader service named by the KEY_CURRENT_SERVICE value serviceKey is running.
     * From Android O getRunningServices lists only this app's own services, which is all it asks.
     */
    public static boolean isMyServiceRunning(String serviceKey, Context context) {
        Class<?> serviceClass = getServiceClass(serviceKey);
        if (serviceClass == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkBuildModelContains(String model) {
        return Build.MODEL.contains(model);
    }

    /**
     * True when the app may write system settings. Otherwise it opens the screen where the user
     * grants that, and returns false.
     */
    public static boolean checkSystemWritePermission(Activity activity) {
        if (Settings.System.canWrite(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
        return false;
    }

    public static boolean isAndroid15() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }
}
