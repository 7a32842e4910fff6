/*
 * Static native calls for card AID and track data, loaded from ictrack.
 */
package com.example.iccardapi;

public class IcCard {
    public static native int getAidLength();
    public static native byte[] getAid();
    public static native byte[] getTrackData();
    static {
        System.loadLibrary("ictrack");
    }
}
