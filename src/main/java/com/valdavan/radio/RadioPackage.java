/*
 * Parses one reply frame of the radio protocol into station ID, status and data, checking its
 * framing and its XOR checksum with RadioProtocol.computeBcc. A frame is STX, station, length,
 * status, data, BCC, ETX, where the length byte counts the status byte plus the data bytes.
 */
package com.valdavan.radio;

import android.util.Log;

import com.valdavan.utils.RFIDUtils;

public class RadioPackage {
    private final static String TAG = "RadioPackage";
    private static final byte STX = -0x56; //0xaa, stand for -0x56
    private static final byte ETX = -0x45; //0xbb, stand for -0x45

    private static final int MIN_PACKET_SIZE = 6; //包的最小长度
    private byte stationId = 0;
    public byte payloadLength =0;
    public byte status = 0;
    public byte[] payload;
    private byte bcc = 0;

    private void logW(String msg) {
        Log.w(TAG, msg);
    }

    private void logD(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Fields are overwritten as each check passes, so after a false return they may hold a partial
     * parse. payload keeps its earlier value when the length byte is 1 or less, and bytes after
     * the ETX are ignored.
     */
    public boolean parsePacket(byte[] bytes){

        if (bytes.length < MIN_PACKET_SIZE) {
            logW("malformed packet,size less than 6," + RFIDUtils.bytes2HexString(bytes));
            return false;
        }

        if (bytes[0] != STX) {
            logW("malformed packet,STX improper,," + RFIDUtils.bytes2HexString(bytes));
            return false;
        }

        stationId = bytes[1];
        payloadLength = bytes[2];

        // STX、站号、长度、BCC、ETX 共5字节，其余为状态和数据
        if (payloadLength < 0 || bytes.length - 5 < payloadLength) {
            logW("wrong packet,oversize packet," + RFIDUtils.bytes2HexString(bytes));
            return false;
        }

        if (payloadLength > 1) {
            payload = new byte[payloadLength - 1];
            System.arraycopy(bytes, 4, payload, 0, payloadLength - 1);
        } else {
            logW("invalid payload packet,status byte may exist," + RFIDUtils.bytes2HexString(bytes));
        }

        status = bytes[3];

        // With length 3, the BCC sits at index 6 and the ETX at index 7, so the frame needs at
        // least 8 bytes.
        bcc = bytes[3 + payloadLength];

        if (bytes[4 + payloadLength] != ETX) {
            logW("wrong packet,ETX not matched," + RFIDUtils.bytes2HexString(bytes));
            return false;
        }

        byte calculatedBcc = RadioProtocol.computeBcc(bytes, 1, payloadLength + 2);

        if (bcc != calculatedBcc) {
            logW("wrong packet,bcc mismatched ,bcc=" + bcc + ",calculatedBcc=" + calculatedBcc + "," + RFIDUtils.bytes2HexString(bytes));
            return false;
        }

        return true;
    }
}
