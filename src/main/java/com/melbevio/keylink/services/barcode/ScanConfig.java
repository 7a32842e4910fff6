/*
 * Each getter reads one boolean from the "scan_config" preferences and each setter writes one
 * back, so the state lives in the preferences rather than in the object, and several instances
 * over the same Context agree. Every key reads as false until it has been set once.
 */
package com.melbevio.keylink.services.barcode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The barcode scanner's open state and which of the F1..F7 keys trigger a scan, kept in the
 * "scan_config" shared preferences, so every new instance reads what the last one wrote.
 */
public class ScanConfig {

    /**
     * Opened once per instance; every accessor goes through it and no value is cached in a field.
     */
    private final SharedPreferences prefs;

    public ScanConfig(Context context) {
        prefs = context.getSharedPreferences("scan_config", Context.MODE_PRIVATE);
    }

    public boolean isOpen() {
        // False until setOpen(true) has been called.
        return prefs.getBoolean("open", false);
    }

    public void setOpen(boolean open) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isOpen in the same process already sees the new value.
        prefs.edit().putBoolean("open", open).apply();
    }

    public boolean isF1() {
        // Each function key has its own preference key, "F1" to "F7", read and written the same
        // way as "open".
        return prefs.getBoolean("F1", false);
    }

    public void setF1(boolean f1) {
        prefs.edit().putBoolean("F1", f1).apply();
    }

    public boolean isF2() {
        return prefs.getBoolean("F2", false);
    }

    public void setF2(boolean f2) {
        prefs.edit().putBoolean("F2", f2).apply();
    }

    public boolean isF3() {
        return prefs.getBoolean("F3", false);
    }

    public void setF3(boolean f3) {
        prefs.edit().putBoolean("F3", f3).apply();
    }

    public boolean isF4() {
        return prefs.getBoolean("F4", false);
    }

    public void setF4(boolean f4) {
        prefs.edit().putBoolean("F4", f4).apply();
    }

    public boolean isF5() {
        return prefs.getBoolean("F5", false);
    }

    public void setF5(boolean f5) {
        prefs.edit().putBoolean("F5", f5).apply();
    }

    public boolean isF6() {
        return prefs.getBoolean("F6", false);
    }

    public void setF6(boolean f6) {
        prefs.edit().putBoolean("F6", f6).apply();
    }

    public boolean isF7() {
        return prefs.getBoolean("F7", false);
    }

    public void setF7(boolean f7) {
        prefs.edit().putBoolean("F7", f7).apply();
    }
}
