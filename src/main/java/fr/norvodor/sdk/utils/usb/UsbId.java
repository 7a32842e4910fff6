package fr.norvodor.sdk.utils.usb;

import java.util.Locale;

/**
 * Generic class used to store a vendor id and a product id
 */
public class UsbId {
    private final int vid;
    private final int pid;

    /**
     * -1 marks an id as not USB. NONE uses it for both the vendor and product id.
     */
    public static final int NOT_USB = -1;
    public static final UsbId NONE = new UsbId(NOT_USB, NOT_USB);

    public UsbId(int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public String toString() {
        return isUsb()
                ? String.format(Locale.US, "[UsbId] vid : %d, pid : %d", vid, pid)
                : "[UsbId] Not usb";
    }

    /**
     * @return Get PID
     */
    public int getPid() {
        return pid;
    }

    /**
     * @return Get VID
     */
    public int getVid() {
        return vid;
    }

    /**
     * Checks if connection is USB or not
     */
    public boolean isUsb() {
        // True as soon as either id differs from NOT_USB, so (-1, 5) counts as USB. Only when both
        // are NOT_USB is it not USB.
        return vid != NOT_USB || pid != NOT_USB;
    }
}
