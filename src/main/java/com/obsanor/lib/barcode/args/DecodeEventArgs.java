/*
 * Carries one decode result: a symbology type, a code identifier string and the barcode text. All
 * three are set once by the constructor and read back through getters.
 */
package com.obsanor.lib.barcode.args;

import com.obsanor.lib.barcode.type.BarcodeType;

import java.util.Locale;

public class DecodeEventArgs {
    private BarcodeType mType;
    private String mCodeId;
    private String mBarcode;

    public DecodeEventArgs(BarcodeType type, String codeId, String barcode) {
        mType = type;
        mCodeId = codeId;
        mBarcode = barcode;
    }

    /**
     * Renders the result as {type, codeId, [barcode]} using US locale formatting, so the output
     * does not vary with the device locale.
     */
    public String toString() {
        return String.format(Locale.US, "{%s, %s, [%s]}",
                mType, mCodeId, mBarcode);
    }

    public String getBarcode() {
        return mBarcode;
    }

    public String getCodeId() {
        return mCodeId;
    }

    public BarcodeType getType() {
        return mType;
    }
}
