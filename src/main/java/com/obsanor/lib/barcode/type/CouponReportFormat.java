/*
 * Maps the coupon report formats to codes 0x00 to 0x02 with display labels, and toString returns
 * the label.
 */
package com.obsanor.lib.barcode.type;

public enum CouponReportFormat {
    OldCouponSymbols(0x00, "Old Coupon Symbols"),
    NewCouponSymbols(0x01, "New Coupon Symbols"),
    BothCouponFormat(0x02, "Both Coupon Format");

    private byte code;
    private String name;

    CouponReportFormat(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * An unmatched code falls back to NewCouponSymbols, code 0x01, not to the first constant. For
     * example, 0x03 gives NewCouponSymbols.
     */
    public static CouponReportFormat valueOf(byte code) {
        for (CouponReportFormat item : CouponReportFormat.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return NewCouponSymbols;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
