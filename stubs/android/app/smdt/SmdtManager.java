/*
 * Stand-in for the board maker's system manager (android.app.smdt.SmdtManager): the LEDs only
 * record their state, which isLedLighted reads back for a run.
 */
package android.app.smdt;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SmdtManager {
    private static final Map<String, Boolean> leds = new HashMap<>();

    public static SmdtManager create(Context context) {
        return new SmdtManager();
    }

    public void setLedLighted(String led, boolean on) {
        leds.put(led, on);
    }

    public static boolean isLedLighted(String led) {
        return Boolean.TRUE.equals(leds.get(led));
    }
}
