/*
 * Names the radio frame protocols by numeric codes 0x01 to 0x0D, with no gaps. getEnumByValue
 * turns a code back into a constant.
 */
package fr.norvodor.sdk.hid.iclassProx;

public enum FrameProtocol {
    ISO15693(0x01),
    ISO14443A(0x02),
    ISO14443B(0x03),
    PICO15693(0x04),
    PICO14443B(0x05),
    FELICAOCTOC(0x06),
    FELICAOCTONONC(0x07),
    FELICAEASYLINK(0x08),
    MODULATIONFSK(0x09),
    MODULATIONASK(0x0A),
    MODULATIONPSK(0x0B),
    ISO14443A3(0x0C),
    ISO14443_2(0x0D);

    private int value;

    FrameProtocol(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code outside 0x01 to 0x0D, for example 0 or 0x0E.
     */
    public static FrameProtocol getEnumByValue(int value) {
        for (FrameProtocol frameProtocol : FrameProtocol.values()) {
            if (value == frameProtocol.getValue()) {
                return frameProtocol;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
