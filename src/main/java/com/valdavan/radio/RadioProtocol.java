/*
 * Builds outgoing command frames for the radio protocol and provides the XOR checksum that
 * RadioPackage also uses to check replies. The class is abstract and takes its streams and card
 * decoder from BaseReader.
 */
package com.valdavan.radio;

import android.os.SystemClock;

import com.syrevio.CardDecoder;
import com.valdavan.BaseReader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 小电波拼包
 */
public  abstract class RadioProtocol extends BaseReader {
    private static final byte STX = (byte) 0xAA;
    private static final byte ETX = (byte) 0xBB;
    private static final byte STATION_ID = (byte) 0x00;//默认为0


    public RadioProtocol(InputStream inputStream, OutputStream outputStream, CardDecoder cardDecoder) {
        super(inputStream, outputStream, cardDecoder);
    }

    /**
     * 生成小电波指令数据包（拼包工作）
     * @param cmd 指令
     * @param payload 主要信息
     * @return 返回按协议拼好的数据包，其中校验位的生成采用异或运算
     */
    protected byte[] generatePackage(byte cmd, byte[] payload) {
        byte[] packet = new byte[6 + payload.length];
        packet[0] = STX;
        packet[1] = STATION_ID;
        // The length counts the command byte plus the payload, matching the status-plus-data count
        // that RadioPackage reads from replies.
        packet[2] = (byte) (payload.length + 1);
        packet[3] = cmd;
        if (payload.length > 0){
            System.arraycopy(payload, 0, packet, 4, payload.length);
        }

        // XOR over the station, length, command and payload bytes. For cmd 0x10 with no payload,
        // 00^01^10 = 0x11, so the frame is AA 00 01 10 11 BB.
        byte bcc = computeBcc(packet, 1, payload.length + 3);
        packet[packet.length - 2] = bcc;
        packet[packet.length - 1] = ETX;
        return packet;
    }

    /**
     * 计算BCC
     * @param data 计算bcc的所有数据
     * @param start 起始位
     * @param length 参与计算的字节数
     * @return BCC校验位
     */
    public static byte computeBcc(byte[] data, int start, int length) {
        // The fold starts from the first byte, so a length of 0 still returns data[start].
        byte result = data[start];
        for (int i = start + 1; i < start + length; i++) {
            result ^= data[i];
        }
        return result;
    }

    /**
     * 系统休眠
     * @param milli 休眠毫秒数
     */
    @Override
    protected void sleep(int milli) {
        SystemClock.sleep(milli);
    }

}
