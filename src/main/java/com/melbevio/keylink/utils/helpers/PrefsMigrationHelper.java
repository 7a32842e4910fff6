package com.melbevio.keylink.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

public class PrefsMigrationHelper {
    private static final String KEY_PREFS_VERSION = "prefs_version";

    // Increment when you add a new migration step!
    private static final int CURRENT_PREFS_VERSION = 2;

    /**
     * Call this on startup to run all necessary migrations.
     */
    public static void migratePreferences(Context context, SharedPreferences prefs) {
        int oldVersion = prefs.getInt(KEY_PREFS_VERSION, 1); // If missing, assume very old version

        // Migration logic here based on old version
        if (oldVersion < 2) {
            // Upgrading from legacy (version 1 or missing)
            Log.d("PrefsMigrationHelper", "Migrating preferences from version " + oldVersion + " to 2");
            RunMigration2(prefs);
        }
    }

    /**
     * Remaps stored device and reader values to their version 2 values.
     */
    private static void RunMigration2(SharedPreferences prefs) {

        //Handle New Device Migration
        migrateDevicev2(prefs);
        // Handle New Reader Migration
        migrateReaderv2(prefs);


        // Update the prefs version AFTER all migrations for this step
        prefs.edit().putInt(KEY_PREFS_VERSION, 2).apply();
    }

    private static void migrateDevicev2(SharedPreferences prefs) {
        String KEY_DEVICE = "device";         // Preference key name
        if (prefs.contains(KEY_DEVICE)) {
            int oldDeviceValue = prefs.getInt(KEY_DEVICE, -1);
            Device newDevice = mapV1DeviceToV2(oldDeviceValue);
            prefs.edit().putInt(KEY_DEVICE, newDevice.getValue()).apply();
            Log.d("PrefsMigrationHelper", "Migrated device from old value " + oldDeviceValue + " to new value " + newDevice.getValue());
        }
    }

    private static Device mapV1DeviceToV2(int oldValue) {
        switch (oldValue) {
            case -1: return Device.NONE;
            case 4: return Device.ZEBRA_UHF;
            case 0: return Device.XPID;
            case 2: return Device.NORVODOR;
            case 7: return Device.CUSTOM;
            case 5: return Device.XPIR;
            case 6: return Device.XPIT;
            default: return Device.NONE;
        }
    }

    private static void migrateReaderv2(SharedPreferences prefs) {
        String KEY_READER = "rfid";
        if (prefs.contains(KEY_READER)) {
            int oldReaderValue = prefs.getInt(KEY_READER, -1);
            Reader newReader = mapV1ReaderToV2(oldReaderValue);
            prefs.edit().putInt(KEY_READER, newReader.getValue()).apply();
            Log.d("PrefsMigrationHelper", "Migrated reader from old value " + oldReaderValue + " to new value " + newReader.getValue());
        }
    }

    private static Reader mapV1ReaderToV2(int oldValue) {
        switch (oldValue) {
            case -1: return Reader.NONE;
            case 0: return Reader.NONE;
            case 1: return Reader.ICLASSSE;
            case 2: return Reader.OMNIKEY;
            case 3: return Reader.XPRESSPROX;
            case 4: return Reader.R2000UHF;
            case 5: return Reader.ZEBRAUHF;
            case 6: return Reader.CUSTOM;
            case 7: return Reader.PRITANEX;
            case 8: return Reader.FARPOINTE;
            default: return Reader.NONE;
        }
    }
}
