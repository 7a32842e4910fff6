package com.pritanex;

/** Small number helpers of the Pritanex SDK.
 */
class Util {

    /** @return the byte as an unsigned value, 0..255 */
    static int unsigned(byte b) {
        return b & 0xFF;
    }
}
