/*
 * Lists device families with the fixed integer codes saved in the "device" preference.
 * integerToMode maps a code back, and any unlisted code, such as -1, gives DEVICE_NOTSET.
 */
package com.melbevio.keylink;

public enum Device {

    DEVICE_NOTSET(-1),
    XPID(0),
    AT870A(1),
    NORVODOR(2),
    LIGHT_PIONEER(3),
    CUSTOM(4);

    private int value;

    Device(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Device integerToMode(int i) {
        switch (i) {
            case 0:
                return XPID;
            case 1:
                return AT870A;
            case 2:
                return NORVODOR;
            case 3:
                return LIGHT_PIONEER;
            case 4:
                return CUSTOM;
            default:
                return DEVICE_NOTSET;
        }
    }
}
