/*
 * Drives a reader through RadioProtocol framing with two polling modes, chosen by the version
 * reply. getVersion sends command 0x86 with no data, strips the reply down to letters, digits and
 * spaces, and sets isUse433Command when the text equals MCU_433_VERSION. readPackageFromReader
 * then sends either the fixed POLLING_433 frame or a generatePackage serial-number request, reads
 * the reply with END_STATION and decodes it. Until getVersion has matched that version string, the
 * serial-number request is the one used.
 */
package com.valdavan.reader;

import com.syrevio.CardDecoder;
import com.valdavan.RFIDInfo;
import com.valdavan.radio.RadioProtocol;

import java.io.InputStream;
import java.io.OutputStream;

public class ZKIDReader extends RadioProtocol {

    private static final byte READ_SERIAL = (byte) 0x25;// 读取序列号
    private static final byte END_STATION = (byte) 0xBB;
    private static final byte CMD_SNR = 0x25;
    private static final byte[] CMD_SNR_DATA = {0x26, 0x00};
    private static final String MCU_433_VERSION = "M401M411EN20190410V121S";
    private static final String REGEX = "[^a-zA-Z0-9\\u0020]";  //只保留字母和数字和空格，其他都删除
    private final byte[] readBuffer = new byte[255];
    private final byte[] POLLING_433 = new byte[]{(byte) 0xAA, (byte) 0x00, (byte) 0x01, (byte) 0x31, (byte) 0x30, (byte) 0xBB};                  // 433拉取卡片号数据
    private boolean isUse433Command = false; //是否是使用用433协议

    public ZKIDReader(InputStream inputStream, OutputStream outputStream, CardDecoder cardDecoder) {
        super(inputStream, outputStream, cardDecoder);
    }

    /**
     * 获取版本号
     */
    @Override
    public String getVersion() {
        final byte deviceVersion = (byte) 0x86;
        final byte[] data = new byte[]{};
        write(generatePackage(deviceVersion, data));
        sleep(100);
        byte[] result = readEx(200, END_STATION);
        if (result == null) return null;
        // Trimming and the regex drop control bytes and punctuation around the text, so only the
        // cleaned string is compared with MCU_433_VERSION and returned.
        String version = new String(result).trim().replaceAll(REGEX, "");
        isUse433Command = MCU_433_VERSION.equals(version);
        return version;
    }

    @Override
    public RFIDInfo readPackageFromReader() {
        // 尝试检测卡片
        if (isUse433Command) {
            // In this branch readEx is called without a pause, and any decoded result is returned
            // whatever its status.
            if (write(POLLING_433)) {
                byte[] packageData = readEx(80, END_STATION);
                if (packageData != null) {
                    return cardDecoder.disposeCard(packageData);
                }
            }
        } else {
            if (write(generatePackage(READ_SERIAL, CMD_SNR_DATA))) {
                // This branch waits 50 ms before reading and allows 150 instead of 80 as the
                // readEx argument.
                sleep(50);
                byte[] readData = readEx(150, END_STATION);
                if (readData != null) {
                    RFIDInfo rfidInfo = cardDecoder.disposeCard(readData);
                    // Only status 0 counts as a card; any other status falls through to NO_CARD.
                    if (rfidInfo.getStatus() == 0) {
                        return rfidInfo;
                    }
                }
            }
        }
        return RFIDInfo.NO_CARD;
    }

    @Override
    public long getReadInterval() {
        return 150;
    }

}
