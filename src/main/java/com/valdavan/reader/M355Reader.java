/*
 * Drives a card reader over the stream pair given to BaseReader. Each text operation appends a
 * carriage return to an ASCII command, waits, reads the reply with readEx up to END_STATION, and
 * parses that reply as hex text. Public methods cover the reader version, card polling through the
 * card decoder, the tag type masks, application and file commands for the DESFire_ methods, page,
 * book and block access for the HIDiCLASS_ methods, and a framed binary firmware upgrade whose
 * replies end in UPGRADE_TAIL. Long transfers are split into 255-byte file chunks or 8-byte
 * blocks. Read results are gathered in two shared ByteArrayOutputStream buffers, which are reset
 * around each use and set to null by close(). Most methods return 0 on success, -1 on a missing or
 * unexpected reply, and a specific negative code for a bad argument.
 */
package com.valdavan.reader;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.syrevio.CardDecoder;
import com.valdavan.BaseReader;
import com.valdavan.RFIDInfo;
import com.valdavan.UpgradeProgressListener;
import com.valdavan.utils.RFIDUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * write, readEx, sleep, isDebug and cardDecoder are inherited from BaseReader and used throughout.
 * Only close() is synchronized. Every command shares the one stream pair and the two buffers, so
 * calls are meant to run one at a time.
 */
public class M355Reader extends BaseReader {

    // 回车结束位
    private static final byte END_STATION = 0x0D;
    // 关于eCP指令通用的 响应 成功 固定值
    private static final String RESPONSE_SUCCESS = "0001\r";
    // 关于eCP指令通用的 响应 成功 头部固定值
    private static final String RESPONSE_SUCCESS_HEAD = "0001";

    /**
     * Unsigned one-byte bounds (0 to 255). Key numbers, key types and block numbers are checked
     * against them before they are formatted into a command.
     */
    private static final int BYTE_VALUE_MAX = 255; // byte类型最大值
    private static final int BYTE_VALUE_MIN = 0; // byte类型最小值
    /**
     * HIDiCLASS_authenticate accepts only keys of exactly this many bytes. Any other length
     * returns -16202 before anything is sent.
     */
    public static final int HID_ICLASS_AUTH_KEY_DATA_LENGTH = 3; // HID iCLASS 卡权限认证密钥数据长度(字节)
    /**
     * DESFire_authenticate keys, and both the old and new keys in DESFire_modifyAuthKey, must be
     * exactly 16 bytes. Any other length gives -16106.
     */
    public static final int DESFIRE_AUTH_KEY_LENGTH = 16; // DESFire 卡权限认证密钥数据长度(字节)

    // 读写DESFire每包数据字节长度
    public static final int DESFIRE_READ_WRITE_MAX_LEN = 255;

    // DESFire (申请应用) 应用ID 格式数据长度(字节)
    private static final int DESF_APPLICATION_ID_DATA_LENGTH = 4;
    // DESFire (写/读文件) 文件编号范围
    private static final int DESF_FILE_NO_MIN = 0; // 文件编号最小值
    /**
     * The create, write, read and delete file methods reject a file number outside 0 to 31 with
     * -16101, before any command is sent.
     */
    private static final int DESF_FILE_NO_MAX = 31; // 文件编号最大值
    // DESFire (写/读文件) 文件偏移范围
    private static final int DESF_RW_FILE_OFFSET_MIN = 0; // 文件偏移最小值
    /**
     * The offset is encoded by convertLittleEndian(2, ...) as four hex digits, so it must fit in
     * two bytes. A value outside 0 to 65535 returns -16102.
     */
    private static final int DESF_RW_FILE_OFFSET_MAX = 65535;// 文件偏移最大值

    // 读取卡数据超时时长
    private static final int READ_TIME_OUT = 2000; // 2秒
    /**
     * Read timeout used only by getVersion. It is shorter than the READ_TIME_OUT used by every
     * other text command.
     */
    private static final int READ_TIME_OUT_VERSION = 200;

    /**
     * Zero templates that fillFormatStr slices for left padding: four hex digits for a two-byte
     * field, eight for a four-byte field.
     */
    private static final String FORMAT_SHORT = "0000"; // 标准格式-短字节(2byes)
    private static final String FORMAT_INT = "00000000"; // 标准格式-整型数(4byes)
    private static final String REGEX_NUMERICAL = "[0-9]+";
    /**
     * Pattern that getVersion applies to the four-character length field, and HIDiCLASS_getPACBits
     * applies to the PAC text, before that text is parsed as hex.
     */
    private static final String REGEX_HEX_DECIMAL = "";

    // 最大支持2K/2内存卡片
    private static final int MAX_SIZE_2K_2 = 104; // HID iCLASS (2K/2) 芯片最大可写入的数据字节长度
    // 最大支持16K/2内存卡片
    private static final int MAX_SIZE_16K_2 = 1896; // HID iCLASS (16K/2) 芯片最大可写入的数据字节长度
    // 最大支持16K/16内存卡片
    private static final int MAX_SIZE_16K_16 = 1560; // HID iCLASS (16K/16) 芯片最大可写入的数据字节长度
    // 最大支持N_32K 16K/16 16K/1内存卡片
    private static final int MAX_SIZE_16K_1 = 2000; // HID iCLASS (16K/1) 芯片最大可写入的数据字节长度

    /**
     * getVersion keeps the decoded version text only if it matches this pattern. Otherwise the
     * method returns null and logs the rejected text when debugging.
     */
    private static final String REGEX_READER_VER = "";

    // 升级指令响应结束位
    private static final byte UPGRADE_TAIL = (byte) 0xBB;

    private static final String TAG = "M355Reader";

    private final byte[] BEEP = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_TOGGLE = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_ON = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_OFF = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_BLINK = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] DIAG_LED_BLINK = "".getBytes(StandardCharsets.UTF_8);
    private final String BAUD_RATE_115200 = "";
    private final String BAUD_RATE_57600 = "";
    private final String BAUD_RATE_9600 = "";


    /**
     * HIDiCLASS_getCardType, DESFire_formatCard and DESFire_getCardFreeMemory send these command
     * strings unchanged. sendCommand adds the trailing carriage return.
     */
    private static final String CMD_ICLASS_GET_TYPE = "";
    private static final String CMD_DESF_FORMAT_CARD = "";
    private static final String CMD_DESF_GET_FREE_MEMORY = "";
    /**
     * Communication setting placed as the last field of the DESFire_readDataFile and
     * DESFire_writeDataFile requests.
     */
    private static final String COMMSET_PLAIN = "00";

    private final byte[] SET_COM_PARAMETERS = "".getBytes(StandardCharsets.UTF_8);

    /**
     * Scratch buffer for chunked reads. DESFire_readData and HIDiCLASS_readBlock_1page reset it,
     * append each chunk, copy the contents into the caller's array and reset it again. After
     * close() sets it to null, those methods still send their commands but copy nothing into the
     * caller's array.
     */
    private ByteArrayOutputStream tempDataStream = new ByteArrayOutputStream();
    /**
     * Second buffer used by the multi-page and multi-book HIDiCLASS_ readers to join page results.
     * It is kept apart from tempDataStream because HIDiCLASS_readBlock_1page, which those readers
     * call once per page, resets tempDataStream on every call.
     */
    private ByteArrayOutputStream readDataStream = new ByteArrayOutputStream();

    /**
     * Only hands the streams and the decoder to BaseReader. No command is sent, so the reader is
     * first contacted by the first method that writes.
     */
    public M355Reader(InputStream in, OutputStream out, CardDecoder cardDecoder) {
        super(in, out, cardDecoder);
    }

    /**
     * Fixed polling interval reported to the base class. It does not depend on the reader's reply
     * times.
     */
    @Override
    public long getReadInterval() {
        return 100;
    }

    @Override
    public synchronized void close() {
        super.close();
        if (tempDataStream != null) {
            try {
                tempDataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tempDataStream = null;
        }
        if (readDataStream != null) {
            try {
                readDataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            readDataStream = null;
        }
    }

    @Override
    public String getVersion() {
        String version = null;
        // The version query goes through write directly instead of sendCommand, so no carriage
        // return is appended to it.
        if (write("".getBytes(StandardCharsets.UTF_8))) {
            sleep(100);
            byte[] data = readEx(READ_TIME_OUT_VERSION, END_STATION);
            if (data == null) {
                return null;
            }
            // The raw reply bytes are turned into hex, and RFIDUtils.convertHexToString turns that
            // hex into the text parsed below.
            String hexStr = RFIDUtils.bytes2HexString(data);
            if (hexStr != null) {
                String ascll = RFIDUtils.convertHexToString(hexStr);

                // Guards the substring(0, 4) below, which would throw on a shorter string.
                if (ascll.length()<4){
                    Log.e(TAG, "[getVersion]: unsupported version format");
                    return null;
                }

                String dataLenStr = ascll.substring(0, 4);
                if (Pattern.matches(REGEX_HEX_DECIMAL, dataLenStr)) {
                    // N counts bytes of version data, and each byte takes two hex characters,
                    // hence dataLen * 2 in the bounds check and the substring.
                    int dataLen = Integer.parseInt(dataLenStr, 16);
                    int ascllLen = ascll.length();
                    // If the reply is shorter than the announced length, version stays null. The
                    // debug log below still runs and prints null.
                    if (ascllLen >= 4 + dataLen * 2) {
                        String verStr = RFIDUtils.hexToString(ascll.substring(4 , 4 + dataLen * 2));
                        if (Pattern.matches(REGEX_READER_VER, verStr)) {
                            version = verStr;
                        } else {
                            if (isDebug) {
                                Log.e(TAG, "[getVersion]: unsupported version format, version str=" + verStr);
                            }
                        }
                    }

                    if (isDebug) {
                        Log.i(TAG, "getVersion: " + version);
                    }
                } else {
                    if (isDebug) {
                        Log.e(TAG, "[getVersion]: unsupported version format, " + dataLenStr);
                    }
                }
            }
        }
        return version;
    }

    @Override
    public RFIDInfo readPackageFromReader() {
        RFIDInfo rfidInfo;
        // 读卡指令
        if (write("".getBytes())) {
            sleep(100);

            byte[] data = readEx(READ_TIME_OUT, END_STATION);
            if (data != null && data.length > 0) {
                rfidInfo = cardDecoder.disposeCard(data);
                if (rfidInfo.getStatus() != 0) {
                    rfidInfo.getStatus();
                }
                return rfidInfo;
            }
        }
        return RFIDInfo.NO_CARD;
    }

    /**
     * 发送指令
     *
     * @param sendData String
     * @return 返回字符串 注:读取数据超时默认2s
     */
    private String sendCommand(String sendData) {
        // Appends the carriage return, waits 50 and reads until END_STATION. The reply bytes go to
        // hex and then back to text, so callers compare against strings that still end in "\r",
        // such as RESPONSE_SUCCESS. Returns null when the write fails or nothing arrives.
        byte[] data = null;
        if (write((sendData + "\r").getBytes(StandardCharsets.UTF_8))) {
            sleep(50);
            data = readEx(READ_TIME_OUT, END_STATION);
        }
        if (data != null && data.length > 0) {
            String recvData = RFIDUtils.bytes2HexString(data);
            if (recvData != null) {
                return RFIDUtils.convertHexToString(recvData);
            }
        }
        return null;
    }

    /**
     * 发送指令
     *
     * @param sendData     String
     * @param responseTime 指令间隔时间
     * @return 返回字符串 注:读取数据超时默认2s
     */
    private String sendCommand(String sendData, int responseTime) {
        // Same exchange as the one-argument form, but the wait before reading is chosen by the
        // caller. The DESFire file and HIDiCLASS_ calls pass 100 or 200 here.
        byte[] data = null;
        if (write((sendData + "\r").getBytes(StandardCharsets.UTF_8))) {
            sleep(responseTime);
            data = readEx(READ_TIME_OUT, END_STATION);
        }
        if (data != null && data.length > 0) {
            String recvData = RFIDUtils.bytes2HexString(data);
            return RFIDUtils.convertHexToString(recvData);
        }
        return null;
    }

    /**
     * Packs tag type codes into two bit masks. A primary code c from 0x40 to 0x5A sets bit c -
     * 0x40, and a secondary code from 0x80 to 0x8B sets bit c - 0x80. Codes outside those ranges
     * are skipped, and duplicates set the same bit again. Example: primary {0x40, 0x42} gives
     * 0b101 = 5. Returns -16003 or -16004 for a null or empty array, 0 for the reply "00\r", and
     * -1 otherwise.
     */
    public int setTagTypes(int[] primaryTagTypes, int[] secondaryTagTypes) {
        if (primaryTagTypes == null || primaryTagTypes.length < 1) {
            return -16003;
        }
        if (secondaryTagTypes == null || secondaryTagTypes.length < 1) {
            return -16004;
        }
        int temp = 0;
        for (int tagType : primaryTagTypes) {
            if (tagType >= 0x40 && tagType <= 0x5A) {
                temp |= 1 << (tagType - 0x40);
            }
        }
        // The primary mask is formatted and passed through RFIDUtils.flipHexStr before it goes
        // into the command. The secondary mask gets the same treatment.
        String str1 = RFIDUtils.flipHexStr(String.format("", temp));

        // temp is reused for the secondary mask, so it must be cleared or primary bits would leak
        // into it.
        temp = 0;
        for (int tagType : secondaryTagTypes) {
            if (tagType >= 0x80 && tagType <= 0x8B) {
                temp |= 1 << (tagType - 0x80);
            }
        }
        String str2 = RFIDUtils.flipHexStr(String.format("", temp));
        String recv = sendCommand(String.format("", str1, str2));
        // This command's success reply is "00\r", not RESPONSE_SUCCESS.
        if (recv != null && recv.equals("00" + "\r")) {
            return 0;
        }
        return -1;
    }

    /**
     * Reads the enabled tag types with command 0503 and unpacks them into the caller's arrays.
     * These must hold at least 27 primary and 12 secondary slots, one per code in the setTagTypes
     * ranges. The number found goes into primaryLength[0] and secondaryLength[0]. Returns 0 even
     * when parsing a mask throws; in that case the affected array is zero-filled and its count set
     * to 0.
     */
    public int getTagTypes(int[] primaryTagTypes, int[] secondaryTagTypes, int[] primaryLength, int[] secondaryLength) {
        if (primaryTagTypes == null || primaryTagTypes.length < 27) {
            return -16003;
        }
        if (secondaryTagTypes == null || secondaryTagTypes.length < 12) {
            return -16004;
        }
        if (primaryLength == null || primaryLength.length < 1) {
            return -16003;
        }
        if (secondaryLength == null || secondaryLength.length < 1) {
            return -16004;
        }
        String recv = sendCommand("0503");
        if (recv == null || recv.length() < 1) {
            return -1;
        }
        // Drops the first two reply characters and the trailing carriage return. This leaves the
        // primary mask as the first 8 hex digits and the secondary mask as the rest.
        String ret = recv.substring(2, recv.length() - 1);
        // Both masks together need at least 16 hex digits.
        if (ret.length() < 16) {
            return -1;
        }
        try {
            String tempStr = hex2bin(RFIDUtils.flipHexStr(ret.substring(0, 8)));
            int i = tempStr.length() - 1;
            int j = 0;
            while (i > 0) {
                char value = tempStr.charAt(i);
                // Subtracting 48, the code of '0', turns the character into its digit, so this is
                // a test for '1'.
                if (value - 48 == 1) {
                    // Bits are scanned from the end of the bit string. With 32 bits, the last
                    // character (index 31) maps to 95 - 31 = 0x40, matching bit 0 in setTagTypes.
                    // The secondary loop maps index 31 to 159 - 31 = 0x80.
                    primaryTagTypes[j++] = 95 - i;
                }
                --i;
            }
            primaryLength[0] = j;
        } catch (Exception e) {
            // On a parse failure the caller gets an empty list instead of a half-filled one.
            Arrays.fill(primaryTagTypes, 0);
            primaryLength[0] = 0;
            e.printStackTrace();
        }
        try {
            String tempStr = hex2bin(RFIDUtils.flipHexStr(ret.substring(8)));
            int i = tempStr.length() - 1;
            int j = 0;
            while (i > 0) {
                char value = tempStr.charAt(i);
                if (value - 48 == 1) {
                    secondaryTagTypes[j++] = 159 - i;
                }
                --i;
            }
            secondaryLength[0] = j;
        } catch (Exception e) {
            Arrays.fill(secondaryTagTypes, 0);
            secondaryLength[0] = 0;
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same validation, reply layout and index-to-code mapping as getTagTypes. The only difference
     * is the command, 0504.
     */
    public int getSupportedTagTypes(int[] primaryTagTypes, int[] secondaryTagTypes, int[] primaryLength, int[] secondaryLength) {
        if (primaryTagTypes == null || primaryTagTypes.length < 27) {
            return -16003;
        }
        if (secondaryTagTypes == null || secondaryTagTypes.length < 12) {
            return -16004;
        }
        if (primaryLength == null || primaryLength.length < 1) {
            return -16003;
        }
        if (secondaryLength == null || secondaryLength.length < 1) {
            return -16004;
        }
        // Only the command differs from getTagTypes. The parsing that follows is a copy, so a
        // change to the mask layout must be made in both methods.
        String recv = sendCommand("0504");
        if (recv == null || recv.length() < 1) {
            return -1;
        }
        String ret = recv.substring(2, recv.length() - 1);
        if (ret.length() < 16) {
            return -1;
        }
        try {
            String tempStr = hex2bin(RFIDUtils.flipHexStr(ret.substring(0, 8)));
            int i = tempStr.length() - 1;
            int j = 0;
            while (i > 0) {
                char value = tempStr.charAt(i);
                if (value - 48 == 1) {
                    primaryTagTypes[j++] = 95 - i;
                }
                --i;
            }
            primaryLength[0] = j;
        } catch (Exception e) {
            Arrays.fill(primaryTagTypes, 0);
            primaryLength[0] = 0;
            e.printStackTrace();
        }
        try {
            String tempStr = hex2bin(RFIDUtils.flipHexStr(ret.substring(8)));
            int i = tempStr.length() - 1;
            int j = 0;
            while (i > 0) {
                char value = tempStr.charAt(i);
                if (value - 48 == 1) {
                    secondaryTagTypes[j++] = 159 - i;
                }
                --i;
            }
            secondaryLength[0] = j;
        } catch (Exception e) {
            Arrays.fill(secondaryTagTypes, 0);
            secondaryLength[0] = 0;
            e.printStackTrace();
        }
        return 0;
    }

    /**************************************DESFire****************************************/
    // 关于DESFire
    public int DESFire_authenticate(byte[] keyBytes, int keyNum, int commMode, int keyOption) {
        // Only 16-byte keys are accepted. The command holds the key number, a fixed "0010" field,
        // the key as hex, and then the communication mode and key option. Any reply other than
        // exactly RESPONSE_SUCCESS, including an error status, returns -1.
        if (keyBytes == null || keyBytes.length != DESFIRE_AUTH_KEY_LENGTH) {
            return -16106;
        }

        String keyStr = RFIDUtils.bytes2HexString(keyBytes);
        String command = "";
        command += String.format("", keyNum);
        command += "0010";
        command += keyStr;
        command += String.format("", commMode, keyOption);
        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * Accepts exactly four application ID bytes, otherwise -16105. byteArrayToFlipString puts the
     * bytes into the command from last to first. Returns 0 only on the exact success reply.
     */
    public int DESFire_selectApplication(byte[] applicationID, int commMode) {
        /* 选择应用程序
         * 请求消息格式:
         *      [commMode(1)]+[applicationID(4)]
         * */
        if (applicationID == null || applicationID.length != DESF_APPLICATION_ID_DATA_LENGTH) {
            return -16105;
        }
        // commMode is placed ahead of the reversed application ID, following the layout in the
        // comment above.
        String command = String.format("",
                commMode,
                byteArrayToFlipString(applicationID));

        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * Builds the create request from the key settings, the reversed four-byte application ID, the
     * number of keys and a fixed trailing "000000". Neither keySettings nor numberOfKeys is
     * range-checked here.
     */
    public int DESFire_createApplication(byte[] applicationID, int keySettings, int numberOfKeys) {
        // 创建应用程序
        if (applicationID == null || applicationID.length != DESF_APPLICATION_ID_DATA_LENGTH) {
            return -16105;
        }
        String command = "";
        command += String.format("", keySettings);
        command += byteArrayToFlipString(applicationID);
        command += "";
        command += String.format("", numberOfKeys);
        command += "000000";
        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * Same ID length check and reversed ID encoding as DESFire_selectApplication. Success needs
     * the exact RESPONSE_SUCCESS reply.
     */
    public int DESFire_deleteApplication(byte[] applicationID, int commMode) {
        // 删除应用程序
        if (applicationID == null || applicationID.length != DESF_APPLICATION_ID_DATA_LENGTH) {
            return -16105;
        }
        String command = String.format("",
                commMode,
                byteArrayToFlipString(applicationID));
        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * Rejects file numbers outside 0 to 31. The fields around the size are fixed zero literals.
     * The size is padded by convertLittleEndian(4, ...) to eight hex digits and passed through
     * RFIDUtils.flipHexStr.
     */
    public int DESFire_createDataFile(int commMode, int fileNo, int fileSize) {
        // 创建数据文件
        if (fileNo > DESF_FILE_NO_MAX || fileNo < DESF_FILE_NO_MIN) {
            return -16101;
        }
        String command = String.format("",
                commMode,
                fileNo);
        command += "00000000";
        // Example: a fileSize of 300 becomes "12c", is padded to "0000012c", then is flipped and
        // upper-cased.
        command += convertLittleEndian(4, fileSize);
        command += "000000000000000000000000";
        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }


    /**
     * @param fileData   要写入的数据
     * @param offset     偏移量
     * @param fileNo     文件编号
     * @param commSettings 通讯模式
     */
    public int DESFire_writeDataFile(byte[] fileData, int offset, int fileNo, int commSettings) {
        /* 写数据文件
         * 请求消息格式:
         *     [commSettings][fileNo][offset][writeLength][ciphertext][*]
         * */
        if (fileNo > DESF_FILE_NO_MAX || fileNo < DESF_FILE_NO_MIN) {
            // Single-frame write that needs 1 to 255 bytes, a file number from 0 to 31 and an
            // offset from 0 to 65535. The request carries the settings, file number, offset, data
            // length, data hex and COMMSET_PLAIN, with a wait of 100 before reading.
            // DESFire_writeData calls this once per chunk for longer data.
            return -16101;
        }
        if (offset > DESF_RW_FILE_OFFSET_MAX || offset < DESF_RW_FILE_OFFSET_MIN) {
            return -16102;
        }
        // Empty or oversize data returns -16104 before any command is sent.
        if (fileData == null || fileData.length == 0 || fileData.length > DESFIRE_READ_WRITE_MAX_LEN) {
            return -16104;
        }
        // The data is sent as hex text, so a 255-byte frame carries 510 data characters.
        String fileDataStr = RFIDUtils.bytes2HexString(fileData);
        String recv = sendCommand(String.format("",
                commSettings,
                fileNo,
                convertLittleEndian(2, offset),
                fileData.length,
                fileDataStr,
                COMMSET_PLAIN), 100);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * @param fileData   读出的数据
     * @param offset     偏移量
     * @param fileNo     文件编号
     * @param commSettings 通讯模式
     * @param fileDataLength Return: []=实际读取长度
     */
    public int DESFire_readDataFile(byte[] fileData, int offset, int fileNo, int commSettings, int[] fileDataLength) {
        /* 读数据文件
         * 请求消息格式:
         *      [commSettings][fileNo][offset][readLength][*]
         * */
        if (fileNo > DESF_FILE_NO_MAX || fileNo < DESF_FILE_NO_MIN) {
            // Reads fileData.length bytes, at most 255, from the offset. The reply must begin with
            // RESPONSE_SUCCESS_HEAD. The decoded bytes are copied into fileData, and their count
            // goes into fileDataLength[0]. Example: "000102AABB\r" leaves "02AABB\r" after the
            // head; stripping two characters and the carriage return leaves "AABB", which gives
            // two bytes and a length of 2.
            return -16101;
        }
        if (offset > DESF_RW_FILE_OFFSET_MAX || offset < DESF_RW_FILE_OFFSET_MIN) {
            return -16102;
        }
        if (fileData == null || fileData.length == 0 || fileData.length > DESFIRE_READ_WRITE_MAX_LEN) {
            return -16103;
        }
        if (fileDataLength == null || fileDataLength.length == 0) {
            return -16108;
        }
        String recv = sendCommand(String.format("",
                commSettings,
                fileNo,
                convertLittleEndian(2, offset),
                fileData.length,
                COMMSET_PLAIN), 100);
        // A null or empty reply falls through to -1.
        if (recv != null && recv.length() >= 1) {
            if (recv.startsWith(RESPONSE_SUCCESS_HEAD)) {
                String ret = recv.substring(RESPONSE_SUCCESS_HEAD.length());
                // Drops the two characters that follow the success head, and the trailing carriage
                // return.
                String data = ret.substring(2, ret.length() - 1);
                try {
                    byte[] dataValue = hexToByteArray(data);
                    if (dataValue != null) {
                        int len = dataValue.length;
                        // If the reply holds more bytes than fileData, arraycopy throws. The catch
                        // below logs it and the method returns -1.
                        System.arraycopy(dataValue, 0, fileData, 0, len);
                        fileDataLength[0] = len;
                        return 0;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[readDataFile]: error, " + Log.getStackTraceString(e));
                }
            } else {
                if (isDebug) {
                    Log.w(TAG, "[readDataFile]: not start with \"0001\"");
                }
            }
        }
        return -1;
    }

    /**
     * DESFire 写数据(按255字节分段写入)
     *
     * @param writeData 写数据
     * @param fileNo    文件编号
     * @param commSet   commSettings
     * @return
     */
    public int DESFire_writeData(byte[] writeData, int fileNo, int commSet) {
        // Writes the whole array starting at file offset 0. It is split into full 255-byte chunks
        // followed by one shorter remainder. Example: 600 bytes gives frameCount = 600 % 255 = 90
        // and totalLength = 510. Chunks of 255 go at offsets 0 and 255, then 90 bytes at 510. Null
        // or empty input returns -16104.
        if (writeData != null && writeData.length >= 1) {
            int ret = -1;
            int writeLen = writeData.length;
            int offset = 0;
            // Data of up to 255 bytes goes out as one frame at offset 0, with no pause.
            if (writeLen <= DESFIRE_READ_WRITE_MAX_LEN) {
                ret = DESFire_writeDataFile(writeData, offset, fileNo, commSet);
                if (ret == 0) {
                    if (isDebug) {
                        Log.d(TAG, "[DESFire_writeData]: writeData success");
                    }
                } else {
                    if (isDebug) {
                        Log.w(TAG, "[DESFire_writeData]: writeData failed");
                    }
                }
            } else {
                int loopCount = DESFIRE_READ_WRITE_MAX_LEN;
                // frameCount is the remainder size and totalLength the part covered by full
                // chunks. With no remainder, only full chunks are sent.
                int frameCount = writeLen % loopCount;
                // One reusable chunk array. arraycopy overwrites all 255 bytes on every round, so
                // no stale data is sent.
                byte[] readBlockData = new byte[loopCount];
                int totalLength = writeLen - frameCount;
                while (offset < totalLength) {
                    // 分段写
                    System.arraycopy(writeData, offset, readBlockData, 0, loopCount);
                    ret = DESFire_writeDataFile(readBlockData, offset, fileNo, commSet);
                    if (ret == 0) {
                        if (isDebug) {
                            Log.d(TAG, "[DESFire_writeData]: writeData success, offset=" + offset);
                        }
                    } else {
                        if (isDebug) {
                            Log.w(TAG, "[DESFire_writeData]: writeData failed, offset=" + offset);
                        }
                        return ret;
                    }
                    offset += loopCount;
                    // 50 ms pause between full chunks before the next frame is written.
                    SystemClock.sleep(50);
                }
                if (frameCount > 0) {
                    // 写最后一段数据
                    readBlockData = Arrays.copyOfRange(writeData, offset, offset + frameCount);
                    ret = DESFire_writeDataFile(readBlockData, offset, fileNo, commSet);
                    if (ret == 0) {
                        if (isDebug) {
                            Log.d(TAG, "[DESFire_writeData]: writeData success, offset=" + offset + ", last len=" + frameCount);
                        }
                    } else {
                        if (isDebug) {
                            Log.w(TAG, "[DESFire_writeData]: writeData failed, offset=" + offset + ", last len=" + frameCount);
                        }
                    }
                }
            }

            // On the chunked path this is the result of the last frame sent. A failing full chunk
            // has already returned earlier.
            return ret;
        } else {
            if (isDebug) {
                Log.e(TAG, "[DESFire_writeData]: invalid write data length");
            }
            return -16104;
        }
    }

    /**
     * DESFire 读取数据(按255字节分段读取)
     *
     * @param readData 读出数据,len分配多大的内存
     * @param fileNo   文件编号
     * @param commSet  commSettings
     * @param lenArr   Return: []=实际读取长度
     * @return
     */
    public int DESFire_readData(byte[] readData, int fileNo, int commSet, int[] lenArr) {
        // Fills readData from file offset 0 using requests of up to 255 bytes. The chunks are
        // collected in tempDataStream and copied into readData only if the final request
        // succeeded, and lenArr[0] is set to the collected size. Example: a 300-byte array gives
        // one 255-byte read at 0 and a 45-byte read at 255. Returns -16103 for an empty array and
        // -16108 for a missing lenArr.
        if (readData != null && readData.length >= 1) {
            if (lenArr != null && lenArr.length != 0) {
                if (tempDataStream != null) {
                    // Clears bytes left by an earlier failed read, so they are not copied into
                    // this result.
                    tempDataStream.reset();
                }
                int totalLength = readData.length;
                int ret = -1;
                int offset = 0;
                int loopCount = DESFIRE_READ_WRITE_MAX_LEN;
                int frameCount = -1;
                // An array of up to 255 bytes is read with one request into a buffer of the same
                // size.
                if (totalLength <= loopCount) {
                    byte[] buffer = new byte[totalLength];
                    int[] lens = new int[1];
                    ret = DESFire_readDataFile(buffer, offset, fileNo, commSet, lens);
                    if (ret == 0) {
                        if (tempDataStream != null) {
                            try {
                                tempDataStream.write(buffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // This sum is overwritten by the buffered size at the end whenever
                        // tempDataStream holds data.
                        lenArr[0] += lens[0];
                    }
                } else {
                    // 分段读数据
                    byte[] buffer = new byte[loopCount];
                    int[] lens = new int[1];
                    frameCount = totalLength % loopCount;
                    totalLength = totalLength - frameCount;
                    // Each successful full chunk appends all 255 buffer bytes. A failed chunk
                    // returns its code at once, and readData is left unchanged.
                    while (offset < totalLength) {
                        ret = DESFire_readDataFile(buffer, offset, fileNo, commSet, lens);
                        if (ret == 0) {
                            if (tempDataStream != null) {
                                try {
                                    tempDataStream.write(buffer);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isDebug) {
                                Log.d(TAG, "[DESFire_readData]: read success, offset=" + offset);
                            }
                        } else {
                            return ret;
                        }
                        offset += loopCount;
                        SystemClock.sleep(50);
                    }
                    if (frameCount > 0) {
                        // 读最后一段数据
                        buffer = new byte[frameCount];
                        // Clears the count from the previous chunk before the last request.
                        lens[0] = 0;
                        ret = DESFire_readDataFile(buffer, offset, fileNo, commSet, lens);
                        if (ret == 0) {
                            if (tempDataStream != null) {
                                try {
                                    tempDataStream.write(buffer);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Copies the gathered bytes only when the last request succeeded. A failed
                // remainder returns its code, and the buffered chunks stay until the next reset.
                if (ret == 0 && tempDataStream != null && tempDataStream.size() > 0) {
                    byte[] tmpBytes = tempDataStream.toByteArray();
                    System.arraycopy(tmpBytes, 0, readData, 0, tmpBytes.length);
                    lenArr[0] = tempDataStream.size();
                    tempDataStream.reset();
                    return 0;
                }

                return ret;
            } else {
                return -16108;
            }
        } else {
            if (isDebug) {
                Log.e(TAG, "[DESFire_readData]: invalid read data length");
            }
            return -16103;
        }
    }

    /**
     * Uses the same file number range check as the other file methods, sends the mode and file
     * number, and needs the exact success reply.
     */
    public int DESFire_deleteFile(int commMode, int fileNo) {
        // 删除文件
        if (fileNo > DESF_FILE_NO_MAX || fileNo < DESF_FILE_NO_MIN) {
            return -16101;
        }

        String recv = sendCommand(String.format("",
                commMode,
                fileNo));
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * @param keyNum   密钥编号
     * @param oldKey   旧密钥
     * @param newKey   新密钥
     * @param commMode 修改密钥 通讯模式
     * @return 成功返回0 失败返回-1
     */
    public int DESFire_modifyAuthKey(int keyNum, byte[] oldKey, byte[] newKey, int commMode) {
        // The key number must fit in one unsigned byte, and both keys must be 16 bytes. Either
        // failure is reported before anything is sent.
        if (keyNum < BYTE_VALUE_MIN || keyNum > BYTE_VALUE_MAX) {
            return -16107;
        }
        if (oldKey == null || oldKey.length != DESFIRE_AUTH_KEY_LENGTH) {
            return -16106;
        }
        if (newKey == null || newKey.length != DESFIRE_AUTH_KEY_LENGTH) {
            return -16106;
        }
        String oldKeyStr = RFIDUtils.bytes2HexString(oldKey);
        String newKeyStr = RFIDUtils.bytes2HexString(newKey);

        // The request holds the mode and key number, then a "10" field before the old key's hex
        // and another before the new key's hex.
        String command = "";
        command += String.format("", commMode, keyNum);
        command += "10";
        command += oldKeyStr;
        command += "10";
        command += newKeyStr;
        command += "";
        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * Reads the card's free memory into memory[0]. The reply must be exactly nine characters long:
     * eight hex digits plus the carriage return. Bytes 2 and 3 of the decoded value are combined
     * little-endian, and bytes 0 and 1 are not used. Example: "0001E803" decodes to 00 01 E8 03,
     * giving 0xE8 + (0x03 << 8) = 1000. Returns -140018 for a missing array and -1 for any other
     * reply length.
     */
    public int DESFire_getCardFreeMemory(int[] memory) {
        // 获取卡片当前空余存储大小
        if (memory == null || memory.length < 1) {
            return -140018;
        }
        String command = CMD_DESF_GET_FREE_MEMORY;
        String recv = sendCommand(command);
        // A reply of any length other than nine characters, including error replies, gives -1.
        if (recv != null && recv.length() == 9) {
            String tempStr = recv.substring(0, recv.length() - 1);
            byte[] value = hexToByteArray(tempStr);
            if (value != null && value.length == 4) {
                // Low byte at index 2 and high byte at index 3. Masking with 0xFF keeps values
                // above 0x7F positive.
                memory[0] = (value[2] & 0xFF) + ((value[3] & 0xFF) << 8);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Takes no arguments and sends the format command as it stands. Any reply other than the exact
     * success reply returns -1.
     */
    public int DESFire_formatCard() {
        // 格式化卡片
        String command = CMD_DESF_FORMAT_CARD;
        String recv = sendCommand(command);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**************************************固件升级****************************************/
    //重启
    private void Upgrade_resetPower() {
        // Sends "0001" as an ordinary text command and ignores the reply. upgradeReaderFirmware
        // calls this at the start of every attempt, before switching to the binary exchanges.
        sendCommand("0001");
    }

    //发送升级指令
    private int Upgrade_sendUpgradeCommand() {
        // Writes the command bytes in cmd and reads up to UPGRADE_TAIL instead of the carriage
        // return. Success needs bytes 1 and 2 to be 0 and 1, byte 4 to be 7 and byte 5 to be 0.
        // This is the same header layout that Upgrade_sendUpgradeData builds, where bytes 1 and 2
        // hold a big-endian count.
        int result = -1;
        byte[] cmd = new byte[]{};
        byte[] data = null;
        if (write(cmd)) {
            sleep(50);
            data = readEx(READ_TIME_OUT, UPGRADE_TAIL);
        }
        if (data != null && data.length > 5) {
            // At least six bytes are required so that indices 1 to 5 can be read.
            if (data[1] == 0 && data[2] == 1 && data[4] == 7 && data[5] == 0) {
                result = 0;
            }
        }
        return result;
    }

    //查询设备状态
    private int Upgrade_checkDeviceState() {
        // Besides the header checks, needs at least 16 bytes so indices 5 to 15 can be read. Bytes
        // 2 and 4 must be 0x0B and 0x50. Eleven bytes, from 5 to 15, follow byte 4, which lines up
        // with the count 0x0B. The two version pieces and the mode byte are only logged; the
        // result is just 0 or -1.
        int result = -1;
        byte[] cmd = new byte[]{};
        byte[] data = null;
        if (write(cmd)) {
            sleep(50);
            data = readEx(READ_TIME_OUT, UPGRADE_TAIL);
        }
        if (data != null && data.length > 15) {
            // Index 2 must be 0x0B, which lines up with the 11 bytes from index 5 to 15 read
            // below.
            if (data[1] == 0 && data[2] == 0x0B && data[4] == 0x50) {
                result = 0;
                byte[] version1 = new byte[3];
                System.arraycopy(data, 5, version1, 0, 3);
                String versionStr1 = RFIDUtils.bytes2HexString(version1);

                byte[] version2 = new byte[7];
                System.arraycopy(data, 8, version2, 0, 7);
                String versionStr2 = RFIDUtils.bytes2HexString(version2);
                byte mode = data[15];
                if (isDebug) {
                    Log.d(TAG, "[checkDeviceState]: version:" + versionStr1 + "" + versionStr2 + ", mode:" + (mode));
                }
            }
        }
        return result;
    }

    //擦除应用程序
    private int Upgrade_eraseFlash() {
        // Success needs byte 4 to be 0x52 and byte 5 to be 0.
        int result = -1;
        byte[] cmd = new byte[]{};
        byte[] data = null;
        if (write(cmd)) {
            sleep(50);
            // Uses a 5000 timeout instead of READ_TIME_OUT, giving the erase more time to reply.
            data = readEx(5000, UPGRADE_TAIL);
        }
        if (data != null && data.length > 5) {
            if (data[1] == 0 && data[2] == 1 && data[4] == 0x52 && data[5] == 0) {
                result = 0;
            }
        }
        return result;
    }

    // 发送一帧升级数据
    private int Upgrade_sendUpgradeData(final byte[] data, int size) {
        // data.length must equal size, otherwise -140018 is returned without writing. A null or
        // empty chunk gets the same code.
        if (data == null || data.length == 0 || data.length != size) {
            if (isDebug) {
                Log.e(TAG, "[sendFirmwareData]: invalid data size");
            }
            return -140018;
        }
        // The frame is size + 6 bytes: 0xAA, the size high byte, the size low byte, 0xA2, 0x53,
        // the data, and then UPGRADE_TAIL. For a 120-byte chunk the header is AA 00 78 A2 53.
        byte[] dataSend = new byte[size + 6];
        dataSend[0] = (byte) 0xAA;
        dataSend[1] = (byte) ((size >> 8) & 0xFF);
        dataSend[2] = (byte) (size & 0xFF);
        dataSend[3] = (byte) 0xA2;
        dataSend[4] = 0x53;
        int index = 5;
        System.arraycopy(data, 0, dataSend, index, size);
        index += size;
        dataSend[index] = UPGRADE_TAIL;

        int result = -1;
        byte[] ret = null;
        if (write(dataSend)) {
            sleep(50);
            ret = readEx(5000, UPGRADE_TAIL);
        }
        if (ret != null && ret.length > 5) {
            // The chunk counts as accepted only if byte 4 of the reply is 0x54 and byte 5 is 0,
            // with 3 in byte 2.
            if (ret[1] == 0 && ret[2] == 3 && ret[4] == 0x54 && ret[5] == 0) {
                result = 0;
            }
        }
        return result;
    }

    //将应用程序数据存入闪存
    private int Upgrade_saveUpgradeData(int checkSum) {
        byte[] data = {};
        data[5] = (byte) checkSum;
        int result = -1;
        byte[] byRecv = null;

        if (write(data)) {
            sleep(50);
            byRecv = readEx(READ_TIME_OUT, UPGRADE_TAIL);
        }
        // Success needs byte 4 of the reply to be 0x56 and byte 5 to be 0.
        if (byRecv != null && byRecv.length > 5) {
            if (byRecv[1] == 0 && byRecv[2] == 1 && byRecv[4] == 0x56 && byRecv[5] == 0) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Runs a full firmware upgrade from a file. It reads the whole file into memory and computes
     * an 8-bit checksum. It then makes up to 10 attempts, each consisting of: reset; the upgrade
     * command, tried up to 10 times; a device state check; a flash erase; 120-byte frames, 3 tries
     * each; a shorter last frame, 3 tries; and the save step. Any failed step records its code and
     * restarts the attempt from the reset. The listener, if present, gets progress while frames
     * are sent, and finally either onUpgradeComplete or onError with the last code.
     */
    public void upgradeReaderFirmware(String filePath, UpgradeProgressListener l) {
        long s = SystemClock.elapsedRealtime();
        File file = new File(filePath);
        if (!file.exists()) {
            if (isDebug) {
                Log.w(TAG, "[upgradeFirmware]: upgrade file not exist");
            }
            if (l != null) {
                l.onError(-17000, "upgrade file not exist");
            }
            return;
        }
        if (!file.isFile()) {
            if (isDebug) {
                Log.w(TAG, "[upgradeFirmware]: not a file");
            }
            if (l != null) {
                l.onError(-17001, filePath + "not a file");
            }
            return;
        }
        byte[] bytes = readFileBytes(filePath);
        if (bytes == null) {
            if (isDebug) {
                Log.w(TAG, "[upgradeFirmware]: unable to read upgrade file data");
            }
            if (l != null) {
                l.onError(-17001, "unable to read upgrade file data");
            }
            return;
        }
        // Computed once, before the retry loop, and sent by the save step on every attempt.
        int checkSum = calcUpgradeCheckSum(bytes);
        int result = -1;// 0升级成功,-1 失败
        int retryCount = 10; // try count
        int retryCountPerStep; // try count in step
        String error = "";
        int code = -1;
        // retryCount-- > 0 allows exactly 10 attempts. Every path that ends an attempt without
        // success leaves result non-zero, so the loop only ends early on the break after a
        // successful save.
        while (retryCount-- > 0 && result != 0) {
            // offset is reset on every attempt, so each retry re-sends the whole image after a new
            // erase.
            int offset = 0; // index of a chunk when send firmware data.
            if (isDebug) {
                Log.d(TAG, "[upgradeFirmware]: step1, reset power");
            }
            // step1
            Upgrade_resetPower();
            // step2
            retryCountPerStep = 10;
            // Up to 10 tries, 100 apart, at entering upgrade mode. If all of them fail, the outer
            // attempt is abandoned.
            while (retryCountPerStep-- > 0) {
                if (isDebug) {
                    Log.d(TAG, "[upgradeFirmware]: step2, send upgrade command");
                }
                result = Upgrade_sendUpgradeCommand();
                if (result == 0) {
                    break;
                } else {
                    if (isDebug) {
                        Log.w(TAG, "[upgradeFirmware]: step2, send upgrade command failed");
                    }
                    sleep(100);
                }
            }
            // Goes back to the reset at the top of the loop. This uses one of the 10 outer
            // attempts.
            if (result != 0) {
                code = -17002;
                error = "send upgrade command failed";
                continue;
            }
            // step3
            if (isDebug) {
                Log.d(TAG, "[upgradeFirmware]: step3, get device state");
            }
            result = Upgrade_checkDeviceState();
            if (result != 0) {
                if (isDebug) {
                    Log.w(TAG, "[upgradeFirmware]: step3, get device state failed");
                }
                sleep(100);
                code = -17003;
                error = "check reader state failed";
                continue;
            }
            // step4
            if (isDebug) {
                Log.d(TAG, "[upgradeFirmware]: step4, erase flash");
            }
            result = Upgrade_eraseFlash();
            if (result != 0) {
                if (isDebug) {
                    Log.w(TAG, "[upgradeFirmware]: step4, erase flash failed");
                }
                sleep(100);
                code = -17004;
                error = "erase flash failed";
                continue;
            }
            // step5
            int len = bytes.length;
            // Example: a 1000-byte file gives lastFrameCount = 1000 % 120 = 40. Eight full frames
            // cover bytes 0 to 959, and one 40-byte frame follows at 960. An empty file sends no
            // frames and goes straight to the save step.
            int lastFrameCount = len % 120;
            if (isDebug) {
                Log.d(TAG, "[upgradeFirmware]: step5, send upgrade file data, upgrade file size=" + len);
            }
            // Only whole 120-byte frames are sent in this loop. The remainder is handled after it.
            while (offset < (len - lastFrameCount)) {
                byte[] data = Arrays.copyOfRange(bytes, offset, offset + 120);
                int index = offset;
                retryCountPerStep = 3; // try count
                // Each frame gets up to 3 tries, 80 apart. The same bytes are re-sent at the same
                // offset.
                while (retryCountPerStep-- > 0) {
                    result = Upgrade_sendUpgradeData(data, 120);
                    if (result != 0) {
                        if (isDebug) {
                            Log.d(TAG, "[upgradeFirmware]: step5, send upgrade file data failed, index="
                                    + offset + ", retry count="
                                    + (3 - retryCountPerStep));
                        }
                        sleep(80);
                    } else {
                        if (isDebug) {
                            Log.d(TAG, "[upgradeFirmware]: step5, send upgrade file data success, index=" + index);
                        }
                        break;
                    }
                }
                // A frame that fails all three tries ends the data loop. The attempt then restarts
                // from the reset and erase.
                if (result != 0) {
                    if (isDebug) {
                        Log.d(TAG, "[upgradeFirmware]: step5, stop sending upgrade data");
                    }
                    break;
                }
                // Progress is computed from the offset before the current frame is counted, so it
                // stays below 100 here. In the 1000-byte example, the last full frame at offset
                // 840 reports 84 percent.
                int progress = (int) (offset * 1.0f / len * 100.0);
                if (isDebug) {
                    Log.d(TAG, "[upgradeFirmware]: step5, sending the upgrade file data, now " + progress + "%");
                }
                if (l != null) {
                    l.onProgressUpdate(progress);
                }
                sleep(50);
                offset += 120;
            }

            // Set before the result check, so a failure of either the full frames or the last
            // frame reports -17005.
            code = -17005;
            error = "send upgrade file data failed";

            if (result != 0) {
                if (isDebug) {
                    Log.w(TAG, "[upgradeFirmware]: error were caught while send upgrade data, retry soon");
                }
                sleep(100);
                continue;
            }

            // The remainder is copied into an array of exactly lastFrameCount bytes, so the frame
            // header carries the shorter size.
            if (lastFrameCount > 0) {
                int lastTry = 3;
                while (lastTry-- > 0) {
                    // send last frame data
                    byte[] data = Arrays.copyOfRange(bytes, offset, offset + lastFrameCount);
                    result = Upgrade_sendUpgradeData(data, lastFrameCount);
                    if (result != 0) {
                        if (isDebug) {
                            Log.d(TAG, "[upgradeFirmware]: step5.5, send the last upgrade file data failed");
                        }
                        sleep(80);
                    } else {
                        if (isDebug) {
                            Log.d(TAG, "[upgradeFirmware]: step5.5, send the last upgrade file data success, last len="
                                    + lastFrameCount);
                        }
                        break;
                    }
                }
                if (result != 0) {
                    sleep(100);
                    continue;
                }
                if (isDebug) {
                    Log.d(TAG, "[upgradeFirmware]: step5.5, send the last upgrade file data success, len="
                            + lastFrameCount);
                }
            }

            // step6
            if (isDebug) {
                Log.d(TAG, "[upgradeFirmware]: step6, save upgrade data");
            }
            // The checksum is sent once all data has been accepted. A failed save triggers a full
            // new attempt, not just a repeat of this step.
            result = Upgrade_saveUpgradeData(checkSum);
            if (result == 0) {
                if (isDebug) {
                    Log.d(TAG, "[upgradeFirmware]: upgrade finished");
                }
                break;
            } else {
                if (isDebug) {
                    Log.w(TAG, "[upgradeFirmware]: step6, save upgrade data failed");
                }
                sleep(100);
                code = -17006;
                error = "save upgrade data failed";
            }
        }

        // code and error hold the values from the last failed attempt, or -1 and an empty message
        // if no attempt set them.
        if (result == 0) {
            if (l != null) {
                l.onUpgradeComplete();
            }
        } else {
            if (l != null) {
                l.onError(code, error);
            }
        }
        if (isDebug) {
            // Integer division, so the log shows whole seconds.
            Log.d(TAG, "[upgradeFirmware]: cost time=" + (SystemClock.elapsedRealtime() - s) / 1000);
        }
    }

    /**
     * Adds the bytes as signed values and keeps the low 8 bits. This equals the unsigned byte sum
     * mod 256. Example: 0xFF and 0x02 give -1 + 2 = 1, the same as (255 + 2) & 0xFF. Int overflow
     * on a large file does not change the low 8 bits.
     */
    private int calcUpgradeCheckSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return sum & 0xFF;
    }

    /**************************************HID iCLASS****************************************/

    public int HIDiCLASS_getPACBits(int keyType, byte[] pac, int[] pacSize, int[] facilityBit) {
        // Reads the PAC bits for keyType and stores them in pac as an 8-byte big-endian number.
        // After the success head, characters 4 and 5 give the bit count, which goes into
        // facilityBit[0]. The rest starts with a two-digit byte count, followed by the data hex.
        // Example: a count of 0x1A = 26 with data "FFFFFFFF00" keeps the first 26 bits, all ones,
        // giving 0x3FFFFFF. keyType must be 1 to 255; zero is rejected.
        if (pac == null || pac.length != 8) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_getPACBits]: invalid pacData size");
            }
            return -16206;
        }
        if (facilityBit == null || facilityBit.length < 1) {
            return -16210;
        }
        if (keyType <= 0 || keyType > BYTE_VALUE_MAX) {
            return -16207;
        }
        int ret = -1;
        String command = String.format("", keyType);
        String recv = sendCommand(command, 100);
        if (recv != null) {
            if (recv.startsWith(RESPONSE_SUCCESS_HEAD)) {
                if (isDebug) {
                    Log.i(TAG, "[HIDiCLASS_getPACBits]: response=" + recv);
                }
                // Removes the carriage return, so the text after the count is plain hex for the
                // pattern check and the parsing.
                recv = recv.replace("\r", "");
                // The bit count is written to facilityBit[0] before the rest of the reply is
                // validated.
                int len = Integer.parseInt(recv.substring(4, 6), 16);
                facilityBit[0] = len;
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_getPACBits]: PAC bit count=" + len);
                }
                recv = recv.substring(6, recv.length());
                boolean isMatch = Pattern.matches(REGEX_HEX_DECIMAL, recv);
                if (!TextUtils.isEmpty(recv) && isMatch) {
                    int pacLenDefined = Integer.parseInt(recv.substring(0, 2), 16);
                    // The declared byte count times two, which is the number of hex characters it
                    // takes.
                    pacSize[0] = pacLenDefined * 2;
                    String sub = recv.substring(2, recv.length());
                    // Returns -16209 when fewer characters remain than the declared count. By then
                    // pacSize[0] and facilityBit[0] have already been written.
                    if (sub.length() < pacLenDefined) {
                        return -16209;
                    }
                    // The data hex is expanded by hex2bin to four bits per digit, and calcPac
                    // keeps its leading len bits.
                    long pacLong = calcPac(len, hex2bin(sub));
                    if (isDebug) {
                        String pacHex = Long.toHexString(pacLong).toUpperCase(Locale.ROOT);
                        Log.d(TAG, "[HIDiCLASS_getPACBits]:PAC long = " + pacLong + ", HEX = " + pacHex);
                    }

                    byte[] paceData = longToBytes(pacLong);
                    if (pac.length < paceData.length) {
                        ret = -16206;
                    } else {
                        System.arraycopy(paceData, 0, pac, 0, paceData.length);
                        ret = 0;
                    }
                } else {
                    ret = -16208;
                }
            }
        }
        return ret;
    }

    /**
     * @param bookNum book编号 (0 或 1)
     * @param pageNum 页面编号 (0-7)
     * @return
     */
    private int HIDiCLASS_selectPage(int bookNum, int pageNum) {
        // Low-level page select used by every HIDiCLASS_ read and write path. It checks book 0 to
        // 1 and page 0 to 7 and waits 200 before reading. It succeeds only if the reply starts
        // with the success head and the hex after it decodes to exactly 8 bytes, that is 16 hex
        // digits; the bytes themselves are discarded.
        if (bookNum < 0 || bookNum > 1) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_selectPage]: invalid book number");
            }
            return -16200;
        }
        if (pageNum < 0 || pageNum > 7) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_selectPage]: invalid page number");
            }
            return -16201;
        }
        int ret = -1;
        String command = String.format("", bookNum, pageNum);
        String recv = sendCommand(command, 200);
        if (recv != null && recv.startsWith(RESPONSE_SUCCESS_HEAD)) {
            recv = recv.replace("\r", "");
            recv = recv.substring(RESPONSE_SUCCESS_HEAD.length());
            byte[] data = hexToByteArray(recv);
            // A reply with any other number of hex digits after the head leaves ret at -1.
            if (data != null && data.length == 8) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Checks book and page against the layout for each card type code from 2 to 6, then calls the
     * private two-argument selectPage. Type 1 and unknown codes return -16221. If both values are
     * wrong the result is -16220, otherwise -16200 for the book or -16201 for the page. Example:
     * type 4 with book 1 and page 3 fails the book 1 page rule and returns -16201.
     */
    public int HIDiCLASS_selectPage(int hidType, int bookNum, int pageNum) {
        boolean isBookInvalid;
        boolean isPageInvalid;
        switch (hidType) {
            case 2: { // HID iCLASS (16K/16) book:0; page:0-7
                isBookInvalid = bookNum != 0;
                isPageInvalid = pageNum < 0 || pageNum > 7;
                break;
            }
            case 3: { // (16K/2) 只有一个book; page:0
                isBookInvalid = bookNum != 0;
                isPageInvalid = pageNum != 0;
                break;
            }
            case 4: { // HID iCLASS (32K 16K/16 16K/1) book0:page 0-7; book1:page 0
                // For type 4 the page rule depends on the book, so the book is checked first. An
                // out-of-range book returns -16200 even if the page is also wrong.
                if (bookNum < 0 || bookNum > 1) {
                    return -16200;
                }
                isBookInvalid = false;
                isPageInvalid = bookNum == 0 ? (pageNum < 0 || pageNum > 7) : pageNum != 0;
                break;
            }
            case 5: {// HID iCLASS (32K 16K/2 16K/1) book:0-1; page:0
                isBookInvalid = bookNum < 0 || bookNum > 1;
                isPageInvalid = pageNum != 0;
                break;
            }
            case 6: { // HID iCLASS (32K N_16K/1) book:1; page:0
                isBookInvalid = bookNum != 1;
                isPageInvalid = pageNum != 0;
                break;
            }
            default: {
                return -16221;
            }
        }
        // The combined code is checked before the single ones so that it can be reported at all.
        if (isBookInvalid && isPageInvalid) {
            return -16220;
        }
        if (isBookInvalid) {
            return -16200;
        }
        if (isPageInvalid) {
            return -16201;
        }

        return HIDiCLASS_selectPage(bookNum, pageNum);
    }

    /**
     * Needs a 3-byte key and a key type from 0 to 255. byteArrayToString puts the key into the
     * command, the wait is 200, and the exact success reply is required. The multi-page routines
     * call this again after every page select, through HIDiCLASS_selectAndAuth.
     */
    public int HIDiCLASS_authenticate(byte[] authKey, int keyType) {
        if (authKey == null || authKey.length != HID_ICLASS_AUTH_KEY_DATA_LENGTH) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_authenticate]: invalid auth Key length");
            }
            return -16202;
        }
        if (keyType < BYTE_VALUE_MIN || keyType > BYTE_VALUE_MAX) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_authenticate]: invalid keyType(0-255)");
            }
            return -16219;
        }
        String keyStr = byteArrayToString(authKey);
        String command = String.format("", keyStr, keyType);
        String recv = sendCommand(command, 200);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * @param blockNumber 读取的块号
     * @param readData    一次读取一块，块大小为8字节
     */
    public int HIDiCLASS_readBlock(int blockNumber, byte[] readData) {
        // Reads one 8-byte block numbered 0 to 255. After the success head and with the carriage
        // return removed, the reply must decode to exactly 8 bytes, otherwise -1 is returned and
        // readData is left unchanged. Page-specific block limits are enforced by the callers'
        // maxBlock.
        if (blockNumber < BYTE_VALUE_MIN || blockNumber > BYTE_VALUE_MAX) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_readBlock]: invalid blockNum(0-255)");
            }
            return -16205;
        }
        if (readData == null || readData.length != 8) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_readBlock]: invalid read data length");
            }
            return -16203;
        }
        // 块大小为8字节
        String command = String.format("", blockNumber);
        String recv = sendCommand(command, 100);
        if (recv != null && recv.startsWith(RESPONSE_SUCCESS_HEAD)) {
            recv = recv.replace("\r", "");
            recv = recv.substring(RESPONSE_SUCCESS_HEAD.length());
            byte[] data = hexToByteArray(recv);
            // Exactly 16 hex digits after the head are required, so a shorter or longer reply is
            // treated as a failure.
            if (data != null && data.length == 8) {
                System.arraycopy(data, 0, readData, 0, data.length);
                return 0;
            }
        }
        return -1;
    }

    /**
     * @param writeData  写入数据(8字节)
     * @param blockNum 要写入的块号
     * @return
     */
    public int HIDiCLASS_writeBlock(byte[] writeData, int blockNum) {
        // Writes exactly 8 bytes to one block numbered 0 to 255. The block number and data hex go
        // into the command, the wait is 100, and the exact success reply is required.
        if (blockNum < BYTE_VALUE_MIN || blockNum > BYTE_VALUE_MAX) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_writeBlock]: invalid blockNum(0-255)");
            }
            return -16205;
        }
        if (writeData == null || writeData.length != 8) {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_writeBlock]: invalid data length");
            }
            return -16204;
        }
        // 块大小为8字节
        String dataStr = RFIDUtils.bytes2HexString(writeData);
        String command = String.format("", blockNum, dataStr);
        String recv = sendCommand(command, 100);
        if (recv != null && recv.equals(RESPONSE_SUCCESS)) {
            return 0;
        }
        return -1;
    }

    /**
     * HID iCLASS 向容量内写数据
     *
     * @param writeData   写数据
     * @param authKey
     * @param authKeyType
     * @param hidType     要写入的HID IClass类型
     * @return
     */
    public int HIDiCLASS_writeData(byte[] writeData, byte[] authKey, int authKeyType, int hidType) {
        // Chooses a layout-specific writer by card type code from 1 to 6. Each writer does its own
        // select, authentication and length check. An oversize array therefore fails with -16204,
        // either before or after authentication depending on the type. Null or empty data returns
        // -16204, and an unknown type returns -16217.
        if (writeData != null && writeData.length >= 1) {
            int ret;
            switch (hidType) {
                case 1:
                    ret = HIDiCLASS_writeBlock_2K2(writeData, authKey, authKeyType);
                    break;
                case 2:
                    ret = HIDiCLASS_writeBlock_16K16(writeData, authKey, authKeyType);
                    break;
                case 3:
                    ret = HIDiCLASS_writeBlock_16K2(writeData, authKey, authKeyType);
                    break;
                case 4:
                    ret = HIDiCLASS_writeBlock_32K_16K16_16K1(writeData, authKey, authKeyType);
                    break;
                case 5:
                    ret = HIDiCLASS_writeBlock_32K_16K2_16K1(writeData, authKey, authKeyType);
                    break;
                case 6:
                    ret = HIDiCLASS_writeBlock_32K_UN_16K1(writeData, authKey, authKeyType);
                    break;
                default:
                    if (isDebug) {
                        Log.e(TAG, "[HIDiCLASS_writeBlock]: unsupported HID iCLASS type");
                    }
                    ret = -16217;
                    break;
            }
            return ret;
        } else {
            return -16204;
        }
    }

    /**
     * HID iCLASS 向容量内读数据
     *
     * @param readData    读出数据
     * @param authKey
     * @param authKeyType
     * @param type        要读取的HID IClass类型
     * @param lenArr      Return: []=实际读取的数据长度(字节)
     * @return
     */
    public int HIDiCLASS_readData(byte[] readData, byte[] authKey, int authKeyType, int type, int[] lenArr) {
        // Read counterpart of HIDiCLASS_writeData with the same type codes. readData's length
        // decides how many bytes are read. Returns -16203 for an empty array and -16218 when
        // lenArr is missing.
        if (readData != null && readData.length >= 1) {
            if (lenArr != null && lenArr.length >= 1) {
                int ret;
                switch (type) {
                    case 1:
                        ret = HIDiCLASS_readBlock_2K2(readData, authKey, authKeyType, lenArr);
                        break;
                    case 2:
                        ret = HIDiCLASS_readBlock_16K16(readData, authKey, authKeyType, lenArr);
                        break;
                    case 3:
                        ret = HIDiCLASS_readBlock_16K2(readData, authKey, authKeyType, lenArr);
                        break;
                    case 4:
                        ret = HIDiCLASS_readBlock_32K_16K16_16K1(readData, authKey, authKeyType, lenArr);
                        break;
                    case 5:
                        ret = HIDiCLASS_readBlock_32K_16K2_16K1(readData, authKey, authKeyType, lenArr);
                        break;
                    case 6:
                        ret = HIDiCLASS_readBlock_32K_UN_16K1(readData, authKey, authKeyType, lenArr);
                        break;
                    default:
                        if (isDebug) {
                            Log.e(TAG, "[HIDiCLASS_readBlock]: unsupported HID iCLASS type");
                        }
                        ret = -16217;
                        break;
                }
                return ret;
            } else {
                return -16218;
            }
        } else {
            return -16203;
        }
    }

    /**
     * 获取 HID iClass 卡类型
     *
     * @param cardType
     * @return
     */
    public int HIDiCLASS_getCardType(byte[] cardType) {
        // Sends the type query and needs a reply that starts with "00" and has at least six
        // characters. Characters 4 and 5 are parsed as a hex byte into cardType[0]. A parse
        // failure, or a value outside 0 to 6, is stored as 0, and the method still returns 0.
        // Codes 1 to 6 are the ones accepted by HIDiCLASS_writeData and HIDiCLASS_readData.
        if (cardType != null && cardType.length >= 1) {
            int ret = -1;
            String recv = sendCommand(CMD_ICLASS_GET_TYPE, 200);
            if (recv != null && recv.startsWith("00") && recv.length() >= 6) {
                byte type = 0;
                try {
                    // Byte.parseByte with radix 16 throws for values above 7F, so such replies
                    // also end up as type 0.
                    type = Byte.parseByte(recv.substring(4, 6), 16);
                } catch (Exception e) {
                    // 解析失败时类型按0处理
                }
                // Keeps cardType within the codes the read and write dispatchers handle.
                if (type < 0 || type > 6) {
                    type = 0;
                }
                cardType[0] = type;
                ret = 0;
            }
            return ret;
        } else {
            if (isDebug) {
                Log.e(TAG, "[HIDiCLASS_getCardType]: invalid card type data length");
            }
            return -16216;
        }
    }

    /**
     * 选择页面并进行认证
     *
     * @param bookNum
     * @param pageNum
     * @param authKey
     * @param authKeyType
     * @return
     */
    private int HIDiCLASS_selectAndAuth(int bookNum, int pageNum, byte[] authKey, int authKeyType) {
        // Authentication is attempted only after a successful select, on the page just selected. A
        // failed select returns its own code without sending the authenticate command.
        int ret = HIDiCLASS_selectPage(bookNum, pageNum);
        if (ret == 0) {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_selectAndAuth]: selectPage success");
            }
        } else {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_selectAndAuth]: selectPage failed");
            }
            return ret;
        }
        ret = HIDiCLASS_authenticate(authKey, authKeyType);
        if (ret == 0) {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_selectAndAuth]: authenticate success");
            }
        } else {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_selectAndAuth]: authenticate failed");
            }
        }
        return ret;
    }

    /**
     * 一页最多能写256块,每块8byte数据
     *
     * @param writeData 要写的数据
     * @param blockNum  从该块开始写
     * @param maxBlock  最后块
     * @return
     */
    private int HIDiCLASS_writeBlock_1page(byte[] writeData, int blockNum, int maxBlock) {
        // Writes 8 bytes per block from blockNum up to and including maxBlock, pausing 2 ms
        // between blocks. A trailing partial block is padded with zeros. Example: 20 bytes from
        // 0x13 with a maximum of 0x1F write 0x13 and 0x14 in full, then 0x15 with 4 data bytes and
        // 4 zeros. An empty array returns -1 without writing anything.
        int writeLen = writeData.length;
        byte[] dataBuffer = Arrays.copyOf(writeData, writeLen);
        int loopCount = 8;
        int i = writeLen % loopCount;
        byte[] buffer = new byte[loopCount];
        int offset = 0;
        int totalLength = writeLen - i;
        int ret = -1;
        while (offset < totalLength) {
            // Checked before each full block. Data that would run past maxBlock stops with -16204,
            // and the blocks already written stay on the card.
            if (blockNum > maxBlock) {
                if (isDebug) {
                    Log.v(TAG, "[HIDiCLASS_writeBlock_1page]: block num out of bounds, block num=" + blockNum + ", max=" + maxBlock);
                }
                return -16204;
            }
            System.arraycopy(dataBuffer, offset, buffer, 0, loopCount);
            ret = HIDiCLASS_writeBlock(buffer, blockNum);
            if (ret == 0) {
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_writeBlock_1page]: write block success, blockNum=" + blockNum);
                }
                ++blockNum;
                offset += loopCount;
                SystemClock.sleep(2);
            } else {
                if (isDebug) {
                    Log.w(TAG, "[HIDiCLASS_writeBlock_1page]: write block failed, blockNum=" + blockNum + ", stop writing data.");
                }
                break;
            }
        }

        if (ret != 0) {
            return ret;
        }

        // The same bound applies to the final partial block. It needs one more block after the
        // last full one.
        if (i > 0 && blockNum > maxBlock) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock_1page]: block num out of bounds, block num=" + blockNum + ", max=" + maxBlock);
            }
            return -16204;
        }

        if (i > 0) {
            // A new zeroed array, so the unused tail of the last block is written as zeros rather
            // than leftover bytes.
            buffer = new byte[8];
            System.arraycopy(writeData, offset, buffer, 0, i);
            ret = HIDiCLASS_writeBlock(buffer, blockNum);
            if (ret == 0) {
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_writeBlock_1page]: write block success, blockNum=" + blockNum + ", last len=" + i);
                }
            } else {
                if (isDebug) {
                    Log.w(TAG, "[HIDiCLASS_writeBlock_1page]: write block failed, blockNum=" + blockNum + ", last len=" + i);
                }
            }
        }
        return ret;
    }

    /**
     * Authenticates on whichever page is currently selected, then writes up to 104 bytes to blocks
     * 0x13 to 0x1F (13 blocks of 8 bytes, hence MAX_SIZE_2K_2). It selects no page itself, which
     * lets HIDiCLASS_writeBlock_16K16 use it for page 0 after its own select.
     */
    private int HIDiCLASS_writeBlock_2K2(byte[] writeData, byte[] authKey, int authKeyType) {
        int ret = HIDiCLASS_authenticate(authKey, authKeyType);
        if (ret == 0) {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (2K/2) authenticate success");
            }
        } else {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (2K/2) authenticate failed");
            }
            return ret;
        }

        // 2K/2 一页
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_writeBlock]: (2K/2) start");
        }
        int writeLen = writeData.length;// 要写的数据长度
        if (writeLen > MAX_SIZE_2K_2) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (2K/2) invalid write length");
            }
            return -16204;
        }
        // Block 0x13 is the first block written in this layout, and 0x1F is the last allowed.
        ret = HIDiCLASS_writeBlock_1page(Arrays.copyOf(writeData, writeLen), 0x13, 0x1F);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (2K/2) finish, ret=" + ret);
        }
        return ret;
    }

    /**
     * Selects book 0, page 0, authenticates, then writes up to 1896 bytes from block 0x13 through
     * 0xFF. That range is 237 blocks, and 237 × 8 = 1896. The length check comes after the select
     * and authenticate commands have been sent.
     */
    private int HIDiCLASS_writeBlock_16K2(byte[] writeData, byte[] authKey, int authKeyType) {
        // (16K/2) 只有一个book;一个page上256个block
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/2) start");
        }
        int writeLen = writeData.length;// 要写的数据长度
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/2) write len=" + writeLen);
        }
        int ret = HIDiCLASS_selectAndAuth(0x0, 0x0, authKey, authKeyType);
        if (ret != 0) {
            return ret;
        }
        // 0x13开始写,最多写入到0xFF
        if (writeLen > MAX_SIZE_16K_2) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/2) invalid write length");
            }
            return -16204;
        }
        ret = HIDiCLASS_writeBlock_1page(Arrays.copyOf(writeData, writeLen), 0x13, 0xFF);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/2) finish, ret=" + ret);
        }
        return ret;
    }

    /**
     * Lays the data over book 0. The first 104 bytes go to page 0, blocks 0x13 to 0x1F. Each
     * further 208 bytes fill blocks 6 to 0x1F (26 blocks) of pages 1, 2 and so on, each page
     * selected and authenticated first. Any remainder goes to the following page. The 1560 limit
     * is 104 + 7 × 208, covering pages 0 to 7. Example: 500 bytes put 104 bytes on page 0, 208 on
     * page 1 and 188 on page 2.
     */
    private int HIDiCLASS_writeBlock_16K16(byte[] writeData, byte[] authKey, int authKeyType) {
        // (16K/16) book:0; page:0-7
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) start");
        }
        int writeLen = writeData.length;
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) write len=" + writeLen);
        }
        // 返回给上层的最后结果
        int ret;
        // page0缓冲区大小104=8*13
        final int PAGE0_LEN = 104;
        // page1之后各页开始写入的块号
        final int BOOK1_START = 6;
        // page part缓冲区大小208=8*26
        final int PART_WRITE_LEN = 208;

        // The length is checked before any command, unlike in the 16K2 writer.
        if (writeLen > MAX_SIZE_16K_16) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) invalid read length");
            }
            return -16204;
        }

        byte[] dataBuffer = Arrays.copyOf(writeData, writeLen);

        /*
         * =============================================================================
         * 1)先写page0
         * =============================================================================
         */
        ret = HIDiCLASS_selectAndAuth(0, 0, authKey, authKeyType);// Select Book 0, Page 0
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) start page0");
        }
        if (ret == 0) {
            // Page 0 gets at most 104 bytes. Shorter data is written whole, and the method returns
            // right after.
            byte[] buffer = new byte[Math.min(writeLen, PAGE0_LEN)];
            System.arraycopy(dataBuffer, 0, buffer, 0, buffer.length);
            // HIDiCLASS_writeBlock_2K2 authenticates once more on the page just selected, then
            // writes from block 0x13.
            ret = HIDiCLASS_writeBlock_2K2(buffer, authKey, authKeyType);
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish page0");
            }
        }
        // Data that fits page 0 returns that page's result, whether it succeeded or not.
        if (writeLen <= PAGE0_LEN) {// page0写完,直接返回结果
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish");
            }
            return ret;
        }
        if (ret != 0) {
            return ret;
        }
        // 剩下的数据从page1开始按页写入,每页缓冲区为208字节
        int tmpLen = writeLen - PAGE0_LEN;
        int frameCount = tmpLen % PART_WRITE_LEN;
        int pageNum = tmpLen / PART_WRITE_LEN;
        byte[] buffer = new byte[PART_WRITE_LEN];
        int offset = 1;
        while (offset <= pageNum) {
            ret = HIDiCLASS_selectAndAuth(0, offset, authKey, authKeyType);// Select Book 0, Page offset
            if (ret != 0) {
                return ret;
            }
            // The source offset for page p is 104 + 208 × (p - 1). Page 1 starts at byte 104 and
            // page 2 at byte 312.
            System.arraycopy(dataBuffer, PAGE0_LEN + PART_WRITE_LEN * (offset - 1), buffer, 0, PART_WRITE_LEN);

            // Pages after page 0 are written from block 6 to 0x1F, so a full page holds exactly
            // the 208 bytes copied above.
            ret = HIDiCLASS_writeBlock_1page(buffer, BOOK1_START, 0x1F);
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish part data, page num=" + offset + "" + ret);
            }
            if (ret != 0) {
                return ret;
            }
            SystemClock.sleep(1);
            ++offset;
        }

        if (frameCount > 0 && offset > pageNum + 1) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) page num out of bounds, page num=" + offset + ", max=" + (pageNum + 1));
            }
            return -16204;
        }

        if (frameCount > 0) {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) start last data");
            }
            // The remainder goes to the page after the last full one. Its source offset uses the
            // loop counter, which equals pageNum + 1 here.
            ret = HIDiCLASS_selectAndAuth(0, pageNum + 1, authKey, authKeyType);// Select Book 0, last Page
            if (ret == 0) {
                buffer = new byte[frameCount];

                System.arraycopy(dataBuffer, PAGE0_LEN + PART_WRITE_LEN * (offset - 1), buffer, 0, frameCount);

                ret = HIDiCLASS_writeBlock_1page(buffer, BOOK1_START, 0x1F);
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish last data, ret=" + ret);
                }
            }
        }
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish");
        }
        return ret;
    }

    /**
     * Fills book 0 through the 16K16 writer with up to 1560 bytes, then selects book 1, page 0,
     * and writes the rest from block 6 to 0xFF. Book 1 holds up to 250 blocks, which is 2000
     * bytes, so the total limit is 3560. Example: 1800 bytes put 1560 in book 0 and 240 bytes as
     * 30 blocks from block 6 in book 1.
     */
    private int HIDiCLASS_writeBlock_32K_16K16_16K1(byte[] writeData, byte[] authKey, int authKeyType) {
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) start 32K book0 16K/16, book 16K/1");
        }
        // 返回给上层的最后结果
        int ret;
        // book1开始写入的块号
        final int BOOK1_START = 6;

        int writeLen = writeData.length;
        if (writeLen > MAX_SIZE_16K_1 + MAX_SIZE_16K_16) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) invalid write length");
            }
            return -16204;
        }
        byte[] dataBuffer = Arrays.copyOf(writeData, writeLen);
        /*
         * =============================================================================
         * 1) book0
         * =============================================================================
         */
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) start book0");
        }
        // Book 0 gets at most 1560 bytes. The 16K16 writer handles its own page selects and
        // authentication.
        ret = HIDiCLASS_writeBlock_16K16(Arrays.copyOf(dataBuffer, Math.min(writeLen, MAX_SIZE_16K_16)), authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish book0, ret=" + ret);
        }
        if (writeLen <= MAX_SIZE_16K_16) {// 写完book0直接返回
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish");
            }
            return ret;
        }
        if (ret != 0) {
            return ret;
        }
        /*
         * =============================================================================
         * 2) book1
         * =============================================================================
         */
        // 接着在book1上写
        ret = HIDiCLASS_selectAndAuth(0x1, 0x0, authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) start book1");
        }
        if (ret == 0) {
            // Book 1 gets every byte after the first 1560.
            byte[] buffer = Arrays.copyOfRange(dataBuffer, MAX_SIZE_16K_16, writeLen);
            ret = HIDiCLASS_writeBlock_1page(buffer, BOOK1_START, 0xFF);
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish book1, ret=" + ret);
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish");
            }
        }
        return ret;
    }

    /**
     * Same split as the 16K16/16K1 writer, but book 0 uses the 16K2 layout. The first 1896 bytes
     * go through HIDiCLASS_writeBlock_16K2, and the rest go from block 6 of book 1. The limit is
     * 1896 + 2000 = 3896.
     */
    private int HIDiCLASS_writeBlock_32K_16K2_16K1(byte[] writeData, byte[] authKey, int authKeyType) {
        int ret = -1;// 返回给上层的最后结果
        int blockNum;// book1开始写入的块号
        int writeLen = writeData.length;
        byte[] buffer;
        if (writeLen > MAX_SIZE_16K_1 + MAX_SIZE_16K_2) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) invalid write length");
            }
            return -16204;
        }
        byte[] dataBuffer = Arrays.copyOf(writeData, writeLen);
        /*
         * =============================================================================
         * 1) book0
         * =============================================================================
         */
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) start book0");
        }
        ret = HIDiCLASS_writeBlock_16K2(Arrays.copyOf(dataBuffer, Math.min(writeLen, MAX_SIZE_16K_2)), authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) finish book0, ret=" + ret);
        }
        if (writeLen <= MAX_SIZE_16K_2) {// 写完book0直接返回
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish 32K book0 16K/16, book 16K/1");
            }
            return ret;
        }
        if (ret != 0) {
            return ret;
        }
        /*
         * =============================================================================
         * 2) book1
         * =============================================================================
         */

        blockNum = 0x6;
        // 写book1
        ret = HIDiCLASS_selectAndAuth(0x1, 0x0, authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) start book1");
        }
        if (ret == 0) {
            // Book 1 gets every byte after the first 1896, starting at block 6.
            buffer = Arrays.copyOfRange(dataBuffer, MAX_SIZE_16K_2, writeLen);
            ret = HIDiCLASS_writeBlock_1page(buffer, blockNum, 0xFF);
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) finish book1, ret=" + ret);
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish 32K book0 16K/16, book 16K/1");
            }
        }
        return ret;
    }

    /**
     * Writes only book 1. It selects book 1, page 0, authenticates, and writes up to 2000 bytes to
     * the 250 blocks from 6 to 0xFF. Book 0 is never touched.
     */
    private int HIDiCLASS_writeBlock_32K_UN_16K1(byte[] writeData, byte[] authKey, int authKeyType) {
        // (HID iCLASS (32K N_16K/1))
        int ret = -1;
        // book1开始写入的块号
        final int BOOK1_START = 6;

        int writeLen = writeData.length;
        if (writeLen > MAX_SIZE_16K_1) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) invalid write length");
            }
            return -16204;
        }
        byte[] dataBuffer = Arrays.copyOf(writeData, writeLen);

        /*
         * =============================================================================
         * 1) book1
         * =============================================================================
         */
        // start writing on book1 for N_16K/1
        ret = HIDiCLASS_selectAndAuth(0x1, 0x0, authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) start book1");
        }
        if (ret == 0) {
            byte[] buffer = Arrays.copyOf(dataBuffer, writeLen);
            ret = HIDiCLASS_writeBlock_1page(buffer, BOOK1_START, 0xFF);
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) finish book1, ret=" + ret);
                Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) finish 32K book0 16K/16, book 16K/1");
            }
        }
        return ret;
    }

    /**
     * Read counterpart of HIDiCLASS_writeBlock_1page. It fills readData from blockNum on, one
     * 8-byte block per request with a 1 ms pause, and keeps only the needed leading bytes of a
     * final partial block. The bytes are gathered in tempDataStream and copied into readData only
     * if every block succeeds, and lenArr[0] gets the count. Example: 20 bytes from block 6 read
     * blocks 6 and 7 in full and 4 bytes of block 8.
     */
    private int HIDiCLASS_readBlock_1page(byte[] readData, int blockNum, int maxBlock, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        if (tempDataStream != null) {
            tempDataStream.reset();
        }
        // readData is zeroed first, so after a failure it holds zeros rather than stale content.
        Arrays.fill(readData, (byte) 0);

        int loopCount = 8;
        int frameCount = readData.length % loopCount;// 数据多余字节数
        byte[] buffer = new byte[loopCount];
        int offset = 0;
        int totalLength = readData.length - frameCount;

        int ret = -1;

        while (offset < totalLength) {
            if (blockNum > maxBlock) {
                if (isDebug) {
                    Log.v(TAG, "[HIDiCLASS_readBlock_1page]: block num out of bounds, block num=" + blockNum + ", max=" + maxBlock);
                }
                return -16203;
            }

            ret = HIDiCLASS_readBlock(blockNum, buffer);
            if (ret == 0) {
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_readBlock_1page]: read block success, blockNum=" + blockNum);
                }
                if (tempDataStream != null) {
                    try {
                        tempDataStream.write(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (isDebug) {
                    Log.w(TAG, "[HIDiCLASS_readBlock_1page]: read block failed, blockNum=" + blockNum);
                }
                return ret;
            }
            ++blockNum;
            offset += loopCount;
            SystemClock.sleep(1);
        }

        if (frameCount > 0 && blockNum > maxBlock) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock_1page]: block num out of bounds, block num=" + blockNum + ", max=" + maxBlock);
            }
            return -16203;
        }

        if (frameCount > 0) {
            // 读最后一段数据
            buffer = new byte[loopCount];
            ret = HIDiCLASS_readBlock(blockNum, buffer);
            if (ret == 0) {
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_readBlock_1page]: read block success, blockNum=" + blockNum
                            + ", last len=" + frameCount);
                }
                if (tempDataStream != null) {
                    // Only frameCount bytes of the last block are kept, so lenArr[0] equals
                    // readData.length on success.
                    tempDataStream.write(buffer, 0, frameCount);
                }
            } else {
                if (isDebug) {
                    Log.w(TAG, "[HIDiCLASS_readBlock_1page]: read block failed, blockNum=" + blockNum
                            + ", last len=" + frameCount);
                }
            }
        }

        // Copies the data only on overall success and then resets the buffer, ready for the next
        // page call.
        if (ret == 0 && tempDataStream != null && tempDataStream.size() > 0) {
            byte[] tmpBytes = tempDataStream.toByteArray();
            System.arraycopy(tmpBytes, 0, readData, 0, tmpBytes.length);
            lenArr[0] = tempDataStream.size();
            tempDataStream.reset();
            return 0;
        }
        return ret;
    }

    /**
     * Authenticates on the currently selected page and reads up to 104 bytes from blocks 0x13 to
     * 0x1F. Like the matching writer, it selects no page, so the caller must select first.
     */
    private int HIDiCLASS_readBlock_2K2(byte[] readData, byte[] authKey, int authKeyType, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        int ret = HIDiCLASS_authenticate(authKey, authKeyType);
        if (ret == 0) {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_readBlock]: (2K/2) authenticate success");
            }
        } else {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_readBlock]: (2K/2) authenticate failed");
            }
        }

        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (2K/2) start");
        }
        if (readData.length > MAX_SIZE_2K_2) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (2K/2) invalid read length");
            }
            return -16203;
        }
        ret = HIDiCLASS_readBlock_1page(readData, 0x13, 0x1F, lenArr);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (2K/2) finish, ret=" + ret);
        }
        return ret;
    }

    /**
     * Selects book 0, page 0, authenticates, then reads up to 1896 bytes from blocks 0x13 to 0xFF.
     */
    private int HIDiCLASS_readBlock_16K2(byte[] readData, byte[] authKey, int authKeytype, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        // (16K/2) 只有一个book;一个page上256个block
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/2) start");
        }
        int ret = HIDiCLASS_selectAndAuth(0x0, 0x0, authKey, authKeytype);
        if (ret != 0) {
            return ret;
        }

        int readLen = readData.length;// 要读的数据长度
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/2) read len=" + readLen);
        }
        // Checked after select and authenticate, so an oversize request still sends those two
        // commands before returning -16203.
        if (readLen > MAX_SIZE_16K_2) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/2) invalid read length");
            }
            return -16203;
        }
        ret = HIDiCLASS_readBlock_1page(readData, 0x13, 0xFF, lenArr);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/2) finish, ret=" + ret);
        }
        return ret;
    }

    /**
     * Mirrors the 16K16 writer. Page 0 is read through HIDiCLASS_readBlock_2K2 for up to 104
     * bytes. Then 208-byte pages are read from blocks 6 to 0x1F on pages 1, 2 and so on, and any
     * remainder from the next page. The parts are joined in readDataStream, copied into readData,
     * and the total size is written to lenArr[0]. Example: 500 bytes read 104 from page 0, 208
     * from page 1 and 188 from page 2.
     */
    private int HIDiCLASS_readBlock_16K16(byte[] readData, byte[] authKey, int authKeyType, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        // (16K/16) book:0; page:0-7
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) start");
        }
        final int BOOK1_START = 6;// page1之后各页开始读取的块号
        // 返回给上层的最后结果
        int ret = -1;
        int readLen = readData.length;
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) read len=" + readLen);
        }
        if (readLen > MAX_SIZE_16K_16) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) invalid read length");
            }
            return -16203;
        }
        /*
         * =============================================================================
         * 1) page0
         * =============================================================================
         */
        // 选择page0
        ret = HIDiCLASS_selectAndAuth(0, 0, authKey, authKeyType);
        if (ret != 0) {
            return ret;
        }
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) start page0");
        }

        byte[] readDataTmp = new byte[Math.min(readLen, MAX_SIZE_2K_2)];
        // Reads page 0 the same way as the single-page layout, at most 13 blocks, into a separate
        // array.
        ret = HIDiCLASS_readBlock_2K2(readDataTmp, authKey, authKeyType, lenArr);// 按2K/2读取,最多13块
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish page0, ret=" + ret);
        }
        // Short requests are copied straight from the page 0 array. lenArr[0] has already been set
        // by that call.
        if (readLen <= MAX_SIZE_2K_2) {// page0即可读完,直接返回结果
            if (ret == 0) {
                System.arraycopy(readDataTmp, 0, readData, 0, readDataTmp.length);
                if (isDebug) {
                    Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish");
                }
            }
            return ret;
        }
        if (ret != 0) {
            return ret;
        }
        // Reset before page 0's bytes are appended, so nothing from an earlier failed read is
        // carried over.
        if (readDataStream != null) {
            readDataStream.reset();
        }
        if (ret == 0) {
            if (readDataStream != null) {
                try {
                    readDataStream.write(readDataTmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
         * =============================================================================
         * 2)剩余数据从page1开始按页读取
         * =============================================================================
         */
        int frameCount = readLen - MAX_SIZE_2K_2;

        // i is the remainder for the last page and j the number of full 208-byte pages. Example:
        // 500 - 104 = 396 gives j = 1 and i = 188.
        int i = frameCount % 208;
        int j = frameCount / 208;

        // One 208-byte buffer is reused for every full page. readDataStream.write copies its
        // contents, so the next page read does not disturb what was appended.
        readDataTmp = new byte[208];
        int[] tmpLenArr = new int[1];
        int offset = 1;
        while (offset <= j) {
            // 选择book0的第offset页
            ret = HIDiCLASS_selectAndAuth(0, offset, authKey, authKeyType);
            if (ret == 0) {
                // 读取第6-31块(26块)
                ret = HIDiCLASS_readBlock_1page(readDataTmp, BOOK1_START, 0x1F, tmpLenArr);
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) page num=" + offset + "" + ret);
                }
                if (ret == 0) {
                    if (readDataStream != null) {
                        try {
                            readDataStream.write(readDataTmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) select and auth book0, page" + offset + ", failed");
            }
            if (ret != 0) {
                return ret;
            }
            ++offset;
            SystemClock.sleep(1);
        }

        if (i > 0 && offset > j + 1) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) page num out of bounds, page num=" +
                        offset + ", max=" + (j + 1));
            }
            return -16203;
        }

        if (i > 0) {
            if (isDebug) {
                Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) start last data");
            }
            // 选择最后一页,读出剩余数据
            ret = HIDiCLASS_selectAndAuth(0, j + 1, authKey, authKeyType);
            if (ret == 0) {
                readDataTmp = new byte[i];
                // Same block range as full pages, written here in decimal as 6 to 31.
                ret = HIDiCLASS_readBlock_1page(readDataTmp, 6, 31, tmpLenArr);
                if (isDebug) {
                    Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish last data, ret=" + ret);
                }
                if (ret == 0) {
                    if (readDataStream != null) {
                        try {
                            readDataStream.write(readDataTmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) select and auth book0, page" + (j + 1) + ", failed");
            }
        }
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish");
        }
        // The joined parts are copied only if the last page read succeeded. The buffer is then
        // reset for the next caller.
        if (ret == 0 && readDataStream != null && readDataStream.size() > 0) {
            byte[] tmpBytes = readDataStream.toByteArray();
            System.arraycopy(tmpBytes, 0, readData, 0, tmpBytes.length);
            lenArr[0] = readDataStream.size();
            readDataStream.reset();
            return 0;
        }
        return ret;
    }

    /**
     * Reads up to 1560 bytes from book 0 through HIDiCLASS_readBlock_16K16 into a temporary array.
     * It then selects book 1, page 0, and reads the rest from block 6. Both parts are joined in
     * readDataStream and copied into readData, with the total in lenArr[0]. The limit is 1560 +
     * 2000 = 3560.
     */
    private int HIDiCLASS_readBlock_32K_16K16_16K1(byte[] readData, byte[] authKey, int authKeyType, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) start 32K book0 16K/16, book 16K/1");
        }
        // 返回给上层的最后结果
        int ret = -1;
        int readLen = readData.length;
        if (readLen > MAX_SIZE_16K_1 + MAX_SIZE_16K_16) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) invalid read length");
            }
            return -16203;
        }

        /*
         * =============================================================================
         * 1) book0
         * =============================================================================
         */
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) start book0");
        }

        int loopCount = MAX_SIZE_16K_16;
        byte[] readDataTmp = new byte[Math.min(readLen, loopCount)];
        int[] tmpLenArr = new int[1];
        // The nested reader also uses and resets readDataStream. This method therefore starts
        // filling that stream only after the call returns.
        ret = HIDiCLASS_readBlock_16K16(readDataTmp, authKey, authKeyType, tmpLenArr);// 按16K/16读取book0
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) finish book0, ret=" + ret);
        }
        // 不超过1560字节,只读book0
        if (readLen <= loopCount) {
            if (ret == 0) {
                System.arraycopy(readDataTmp, 0, readData, 0, readDataTmp.length);
                if (isDebug) {
                    Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) finish");
                }
            }
            return ret;
        }
        if (ret != 0) {
            return ret;
        }
        // Cleared after the nested 16K16 call so that only this method's two parts end up in the
        // stream.
        if (readDataStream != null) {
            readDataStream.reset();
        }
        if (ret == 0) {
            // correctly read, move the data to the byte result stream
            if (readDataStream != null) {
                try {
                    readDataStream.write(readDataTmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        /*
         * =============================================================================
         * 2) book1
         * =============================================================================
         */
        // 剩余数据都在book1上
        ret = HIDiCLASS_selectAndAuth(0x1, 0x0, authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) start book1");
        }
        if (ret == 0) {
            // 重新申请readData大小
            readDataTmp = new byte[readLen - loopCount];
            // 在book1上从第6块开始读
            ret = HIDiCLASS_readBlock_1page(readDataTmp, 6, 0xFF, tmpLenArr);
            if (ret == 0) {
                if (readDataStream != null) {
                    try {
                        readDataStream.write(readDataTmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) finish book1, ret=" + ret);
            Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) finish");
        }
        if (ret == 0 && readDataStream != null && readDataStream.size() > 0) {
            byte[] tmpBytes = readDataStream.toByteArray();
            System.arraycopy(tmpBytes, 0, readData, 0, tmpBytes.length);
            lenArr[0] = readDataStream.size();
            readDataStream.reset();
            return 0;
        }
        return ret;
    }

    /**
     * Same two-part read as the 16K16/16K1 reader, with book 0 in the 16K2 layout. Up to 1896
     * bytes come through HIDiCLASS_readBlock_16K2, and the rest from block 6 of book 1. The limit
     * is 1896 + 2000 = 3896.
     */
    private int HIDiCLASS_readBlock_32K_16K2_16K1(byte[] readData, byte[] authKey, int authKeyType, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) start 32K book0 16K/2, book 16K/1");
        }
        // 返回给上层的最后结果
        int ret = -1;
        int readLen = readData.length;
        if (readLen > MAX_SIZE_16K_1 + MAX_SIZE_16K_2) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) invalid read length");
            }
            return -16203;
        }

        /*
         * =============================================================================
         * 1) book0
         * =============================================================================
         */
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) start book0");
        }

        int loopCount = MAX_SIZE_16K_2;
        byte[] readDataTmp = new byte[Math.min(readLen, loopCount)];
        int[] tmpLenArr = new int[1];
        // A separate count array keeps the book 0 call from writing into the caller's lenArr.
        // lenArr is set from the joined total at the end.
        ret = HIDiCLASS_readBlock_16K2(readDataTmp, authKey, authKeyType, tmpLenArr);//16K/2 read
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) finish book0, ret=" + ret);
        }
        // 不超过1896字节,只读book0
        if (readLen <= loopCount) {
            if (ret == 0) {
                System.arraycopy(readDataTmp, 0, readData, 0, readDataTmp.length);
                if (isDebug) {
                    Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) finish");
                }
            }
            return ret;
        }
        if (ret != 0) {
            return ret;
        }
        // correctly read and move to the convenient result stream
        if (readDataStream != null) {
            readDataStream.reset();
        }
        if (ret == 0) {
            if (readDataStream != null) {
                try {
                    readDataStream.write(readDataTmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //2)book1
        ret = HIDiCLASS_selectAndAuth(0x1, 0x0, authKey, authKeyType);
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) start book1");
        }
        // 在book1上从第6块开始读
        if (ret == 0) {
            // Book 1 is asked only for the bytes beyond the first 1896.
            readDataTmp = new byte[readLen - loopCount];
            ret = HIDiCLASS_readBlock_1page(readDataTmp, 6, 0xFF, tmpLenArr);
            if (ret == 0) {
                if (readDataStream != null) {
                    try {
                        readDataStream.write(readDataTmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) finish book1, ret=" + ret);
            Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) finish");
        }
        if (ret == 0 && readDataStream != null && readDataStream.size() > 0) {
            byte[] tmpBytes = readDataStream.toByteArray();
            System.arraycopy(tmpBytes, 0, readData, 0, tmpBytes.length);
            lenArr[0] = readDataStream.size();
            readDataStream.reset();
            return 0;
        }
        return ret;
    }

    /**
     * Reads only book 1, from block 6, up to 2000 bytes. Book 0 is not read.
     */
    private int HIDiCLASS_readBlock_32K_UN_16K1(byte[] readData, byte[] authKey, int authKeyType, int[] lenArr) {
        if (readData == null || readData.length < 1) {
            return -16203;
        }
        if (isDebug) {
            Log.v(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) start 32K book 16K/1");
        }
        int ret = -1;
        int readLen = readData.length;
        byte[] readDataTmp;
        if (readLen > MAX_SIZE_16K_1) {
            if (isDebug) {
                Log.v(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) invalid read length");
            }
            return -16203;
        }
        int[] tmpLenArr = new int[1];
        if (readDataStream != null) {
            readDataStream.reset();
        }
        ret = HIDiCLASS_selectAndAuth(0x1, 0x0, authKey, authKeyType);// 选择book1
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) start book1");
        }
        if (ret == 0) {
            // 从第6块开始读
            readDataTmp = new byte[readLen];
            ret = HIDiCLASS_readBlock_1page(readDataTmp, 6, 0xFF, tmpLenArr);
            if (ret == 0) {
                if (readDataStream != null) {
                    try {
                        readDataStream.write(readDataTmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (isDebug) {
            Log.d(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) finish book1, ret=" + ret);
            Log.v(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) finish");
        }
        // Unlike the other readers, this copy does not check ret. The stream can only hold data
        // after a successful page read, though, so the outcome is the same.
        if (readDataStream != null && readDataStream.size() > 0) {
            byte[] tmpBytes = readDataStream.toByteArray();
            System.arraycopy(tmpBytes, 0, readData, 0, tmpBytes.length);
            lenArr[0] = readDataStream.size();
            readDataStream.reset();
            return 0;
        }
        return ret;
    }

    /**********************************************************************************/

    /**
     * HEX字符串转byte
     *
     * @param inHex 待转换的Hex字符串
     * @return 转换后的byte
     */
    private byte[] hexToByteArray(String inHex) {
        // Two hex digits per byte, high nibble first: "A1" becomes (10 << 4) + 1 = 0xA1. Null or
        // empty input returns null. A non-hex character yields Character.digit's -1 instead of an
        // exception.
        if (inHex == null || inHex.length() < 1) {
            return null;
        }
        int hexLen = inHex.length();
        byte[] result = new byte[hexLen / 2];
        for (int i = 0; i < hexLen; i += 2) {
            result[i / 2] = (byte) ((Character.digit(inHex.charAt(i), 16) << 4)
                    + Character.digit(inHex.charAt(i + 1), 16));
        }
        return result;
    }

    /**
     * Left-pads with zeros to four digits when type is 2, and to eight digits for any other type.
     * Longer strings come back unchanged. Example: (2, "c8") gives "00c8".
     */
    private String fillFormatStr(int type, String str) {
        if (str == null) {
            return null;
        }
        String FORMAT;
        if (type != 2) {
            FORMAT = FORMAT_INT;
        } else {
            FORMAT = FORMAT_SHORT;
        }
        int len = FORMAT.length();
        int fillLen = len - str.length();
        if (fillLen > 0) {
            return FORMAT.substring(0, fillLen) + str;
        } else {
            return str;
        }
    }

    /**
     * Integer.toString gives lower-case hex without padding. fillFormatStr and toUpperCase make up
     * for both around RFIDUtils.flipHexStr. Example: (2, 300) gives "12c", padded to "012c", then
     * flipped and upper-cased.
     */
    private String convertLittleEndian(int type, int value) {
        String hexStr = Integer.toString(value, 16);
        hexStr = fillFormatStr(type, hexStr);
        return RFIDUtils.flipHexStr(hexStr).toUpperCase(Locale.ROOT);
    }

    /**
     * Parses the first len characters of the bit string as base 2. It throws if the string is
     * shorter than len.
     */
    private long calcPac(int len, String text) {
        if (isDebug) {
            Log.i(TAG, "[HIDiCLASS_getPACBits]: raw bin = " + text + "," + text.length());
        }
        String result = text.substring(0, len);
        if (isDebug) {
            Log.i(TAG, "[HIDiCLASS_getPACBits]: expect pac bin = " + result);
        }
        return Long.parseLong(result, 2);
    }

    /**
     * Expands each hex digit to exactly four bits, padding toBinaryString's output with zeros:
     * "3A" gives "0011" followed by "1010". A non-hex character makes Integer.parseInt throw,
     * which getTagTypes catches.
     */
    private String hex2bin(String input) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0, len = input.length(); i < len; ++i) {
            String hexStr = input.substring(i, i + 1);
            String binStr = Integer.toBinaryString(Integer.parseInt(hexStr, 16));
            if (binStr.length() < 4) {
                int j = 4 - binStr.length();
                for (int n = 0; n < j; ++n) {
                    buffer.append("0");
                }
            }
            buffer.append(binStr);
        }
        return buffer.toString();
    }

    //将一个long 转成 byte[]
    private byte[] longToBytes(long values) {
        // Big-endian, with the lowest byte at index 7. 0x3FFFFFF gives 00 00 00 00 03 FF FF FF.
        byte[] buffer = new byte[8];
        for (int i = 7; i >= 0; --i) {
            buffer[i] = (byte) (values & 0xFF);
            values >>= 8;
        }
        return buffer;
    }

    /**
     * Returns the whole file in memory, or null when the file is missing, unreadable, or fails
     * while being read.
     */
    private byte[] readFileBytes(String filePath) {

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        if (!file.canRead()) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // try-with-resources closes the file stream on every path, including the IOException path.
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
        } catch (IOException e) {
            if (isDebug) {
                Log.e(TAG, "Error reading file: " + filePath, e);
            }
            return null;
        }
        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    //将byte数组转成16进制反串
    public static String byteArrayToFlipString(byte[] value) {
        // Walks the array from the last element to the first, so the output lists the bytes in
        // reverse order. The DESFire_ methods use it for application IDs.
        StringBuilder builder = new StringBuilder();
        for (int i = value.length - 1; i >= 0; --i) {
            builder.append(String.format("", value[i]));
        }
        return builder.toString();
    }

    // 将 byte[] 转 16进制字符串
    public static String byteArrayToString(byte[] value) {
        // Formats each byte the same way as byteArrayToFlipString, but in array order.
        // HIDiCLASS_authenticate uses it for its key.
        StringBuilder builder = new StringBuilder();
        for (byte b : value) {
            builder.append(String.format("", b));
        }
        return builder.toString();
    }
}
