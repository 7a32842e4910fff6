/*
 * Drives a serial card reader through the streams handed to BaseReader. Card work uses ASCII hex
 * commands ending in a carriage return, and firmware upgrade uses binary frames ending in 0xBB.
 * Most card operations build a command string, send it through one of the two sendCommand
 * overloads, and map the reply to 0 on success or a negative code. Larger DESFire and HID iCLASS
 * transfers are cut into chunks: DESFire into 255-byte file reads and writes, iCLASS into 8-byte
 * blocks grouped by book and page, each page selected and authenticated first. Multi-chunk reads
 * gather bytes in two per-instance buffers, tempDataStream and readDataStream, which close() sets
 * to null.
 */
package com.valdavan.reader;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.syrevio.CardDecoder;
import com.syrevio.FeliCaParser;
import com.syrevio.bean.felica.FeliCaWithoutEncryptInfo;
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
 * Reader implementation used through BaseReader. Polling goes through readPackageFromReader and
 * cardDecoder, while the public DESFire_, HIDiCLASS_, MifareClassic_ and FeliCa_ methods send
 * direct commands and report 0 or a negative error code instead of throwing.
 */
public class M356Reader extends BaseReader {

    private static final String TAG = "M356Reader";

    private final String BAUD_RATE_115200, BAUD_RATE_57600, BAUD_RATE_9600;

    private final byte[] SET_COM_PARAMETERS;

    /** 超时时间 */
    private static final int READ_TIME_OUT = 2000;
    /**
     * Shorter timeout used only by getVersion, passed to readEx in place of READ_TIME_OUT so a
     * silent reader is detected quickly.
     */
    private static final int READ_TIME_OUT_VERSION = 200;

    /**
     * 返回数据结尾字符
     */
    private static final byte END_STATION = (byte) 0x0d;

    /**
     * HID iCLASS Key data length
     */
    public static final int HID_ICLASS_AUTH_KEY_DATA_LENGTH = 3;

    /**
     * 操作成功时的完整响应
     */
    private static final String RESPONSE_SUCCESS = "0001\r";

    /**
     * Prefix test for replies that carry data after the status, such as block reads and PAC reads.
     * RESPONSE_SUCCESS is used instead where the whole reply, carriage return included, must
     * match.
     */
    private static final String RESPONSE_SUCCESS_HEAD = "0001";

    private static final String REGEX_HEX_DECIMAL = "";

    private static final String REGEX_READER_VER = "";

    private static final String REGEX_NUMERICAL = "[0-9]+";

    /**
     * Zero templates for fillFormatStr. Their lengths, 8 and 4 characters, set the padded width of
     * 4-byte and 2-byte values before they are flipped into little-endian order.
     */
    private static final String FORMAT_INT = "00000000";

    private static final String FORMAT_SHORT = "0000";

    private static final String CMD_ICLASS_GET_TYPE = "";

    private static final String CMD_DESF_GET_FREE_MEMORY = "";

    public static final int DESFIRE_AUTH_KEY_LENGTH = 16;

    private static final String CMD_DESF_FORMAT_CARD = "";

    // MIFARE Classic Key data length
    public static final int MIFARE_CLASSIC_AUTH_KEY_LENGTH = 6;
    /**
     * Largest chunk that one DESFire_readDataFile or DESFire_writeDataFile call accepts.
     * DESFire_readData and DESFire_writeData cut longer buffers into pieces of exactly this size
     * plus a remainder.
     */
    public static final int DESFIRE_READ_WRITE_MAX_LEN = 255;
    private static final int DESF_APPLICATION_ID_DATA_LENGTH = 4;

    // 文件的索引号
    private static final int DESF_FILE_NO_MIN = 0;
    /**
     * DESFire file numbers run from 0 through 31 inclusive. The create, read, write and delete
     * methods return -16101 outside this range before anything is sent.
     */
    private static final int DESF_FILE_NO_MAX = 31;

    // 文件中读取或写入的偏移量参数
    private static final int DESF_RW_FILE_OFFSET_MIN = 0;
    /**
     * Upper bound matches the four hex digits that convertLittleEndian(2, offset) produces, so
     * every accepted offset fits its command field.
     */
    private static final int DESF_RW_FILE_OFFSET_MAX = 65535;

    /**
     * DESFire 数据读写加密方式
     *
     * 不加密
     * @see #DESFire_readDataFile
     * @see #DESFire_writeDataFile
     */
    private static final String COMMSET_PLAIN = "00";

    /**
     * MifareClassic_readBlock and MifareClassic_writeBlock both require buffers of exactly this
     * length and reject anything else with -16204.
     */
    public static final int MIFARE_CLASSIC_RW_BLOCK_LENGTH = 16;

    // HID iclass type 16K/1字节最大容量
    private static final int MAX_SIZE_16K_1 = 2000;

    // HID iclass type 16K/16字节最大容量, page0 为2K/2的大小, 其余每页 208 字节
    private static final int MAX_SIZE_16K_16 = 1560;

    // HID iclass type 16K/2字节最大容量
    private static final int MAX_SIZE_16K_2 = 1896;

    // HID iclass type 2K/2字节最大容量
    private static final int MAX_SIZE_2K_2 = 104;

    /**
     * Inclusive bounds for one-byte parameters such as iCLASS block numbers, auth types and
     * DESFire key numbers. HIDiCLASS_selectPage also uses the minimum as the lowest valid book and
     * page.
     */
    private static final int BYTE_VALUE_MIN = 0;
    private static final int BYTE_VALUE_MAX = 255;

    /**
     * Last byte of every firmware-upgrade frame. The Upgrade_ helpers also pass it to readEx as
     * the terminator of the reader's binary reply, in place of END_STATION.
     */
    private static final byte UPGRADE_TAIL = (byte) 0xbb;

    private final byte[] BEEP = "".getBytes(StandardCharsets.UTF_8);

    private final byte[] LED_TOGGLE = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_ON = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_OFF = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] LED_BLINK = "".getBytes(StandardCharsets.UTF_8);
    private final byte[] DIAG_LED_BLINK = "".getBytes(StandardCharsets.UTF_8);

    /**
     * Scratch buffer shared by DESFire_readData and HIDiCLASS_readBlock_1page. Each resets it at
     * the start and again after copying its contents out. close() sets it to null, after which
     * both methods skip buffering.
     */
    private ByteArrayOutputStream tempDataStream;
    /**
     * Second collector for the multi-page iCLASS reads. It is kept apart from tempDataStream
     * because those reads call HIDiCLASS_readBlock_1page for each page, and that method resets
     * tempDataStream every time.
     */
    private ByteArrayOutputStream readDataStream;

    /**
     * Passes the streams and decoder to BaseReader and creates both scratch buffers. They stay
     * non-null until close().
     */
    public M356Reader(InputStream inputStream, OutputStream outputStream, CardDecoder cardDecoder) {
        super(inputStream, outputStream, cardDecoder);
        BAUD_RATE_115200 = "";
        BAUD_RATE_57600 = "";
        BAUD_RATE_9600 = "";
        SET_COM_PARAMETERS = "".getBytes(StandardCharsets.UTF_8);
        this.tempDataStream = new ByteArrayOutputStream();
        this.readDataStream = new ByteArrayOutputStream();
    }

    @Override
    public synchronized void close() {
        // Closes the base reader first, then drops both buffers. Closing a ByteArrayOutputStream
        // has no effect on it, so setting the fields to null is what makes later reads skip
        // buffering.
        super.close();
        if (this.tempDataStream != null) {
            try {
                this.tempDataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.tempDataStream = null;
        }
        if (this.readDataStream != null) {
            try {
                this.readDataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.readDataStream = null;
        }
    }

    /**
     * 此方法是用于获取读写器的版本号的
     * @return 获取失败返回 null, 否则返回读写器的版本号
     */
    @Override
    public String getVersion() {
        // Sends the version query, waits 100 ms, then collects bytes up to the carriage return
        // within READ_TIME_OUT_VERSION. The bytes are turned to hex and back to text through
        // RFIDUtils.
        final boolean result = write("".getBytes(StandardCharsets.UTF_8));
        if (result) {
            sleep(100);
            // 读取 end station 前的数据， 200ms超时
            final byte[] rec = readEx(READ_TIME_OUT_VERSION, END_STATION);
            if (rec != null) {
                final String buff = RFIDUtils.bytes2HexString(rec);
                if (buff != null) {
                    final String ver = RFIDUtils.convertHexToString(buff);
                    if (ver.length() >= 4) {
                        final String verType = ver.substring(0, 4);
                        if (Pattern.matches(REGEX_HEX_DECIMAL, verType)) {
                            // 前 4 位是十六进制表示的版本字符串长度
                            final int len = Integer.parseInt(verType, 16);
                            String firmwareVersionRaw = null;
                            // The version is decoded only when the reply holds all len*2 digits
                            // and passes REGEX_READER_VER. Otherwise firmwareVersionRaw stays
                            // null, and null is what the caller receives.
                            if (ver.length() >= 4 + len * 2) {
                                final String verRaw = RFIDUtils.hexToString(ver.substring(4, 4 + len * 2));
                                if (Pattern.matches(REGEX_READER_VER, verRaw)) {
                                    firmwareVersionRaw = verRaw;
                                } else if (isDebug) {
                                    Log.e(TAG, "[getVersion]: unsupported version format, version str=" + verRaw);
                                }
                            }
                            if (isDebug) {
                                Log.i(TAG, "getVersion: " +firmwareVersionRaw);
                            }
                            return firmwareVersionRaw;
                        } else if (isDebug) {
                            Log.e(TAG, "[getVersion]: unsupported version format, " + verType);
                        }
                    } else {
                        // Unlike the other failure logs in this method, this one is written
                        // whether or not isDebug is set.
                        Log.e(TAG, "[getVersion]: unsupported version format");
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 读取卡信息
     *
     * @return 返回读到的卡信息
     */
    @Override
    public RFIDInfo readPackageFromReader() {
        final byte[] rec;
        // One polling cycle: send the read request, wait 100 ms, then collect bytes up to the
        // carriage return within READ_TIME_OUT. The bytes go to cardDecoder.disposeCard, whose
        // RFIDInfo is returned as is. A failed write or an empty reply yields RFIDInfo.NO_CARD.
        final boolean result = write("".getBytes());
        if (result) {
            // 延迟
            sleep(100);
            rec = readEx(READ_TIME_OUT, END_STATION);
            if (rec != null && rec.length > 0) {
                final RFIDInfo info = cardDecoder.disposeCard(rec);
                if (info.getStatus() != 0) {
                    info.getStatus();
                }
                return info;
            }
        }
        return RFIDInfo.NO_CARD;
    }

    /**
     * 发送命令（自动追加 \r）并读取以 \r 结尾的响应
     *
     * @param command 命令
     * @return 响应字符串，失败返回 null
     */
    private String sendCommand(String command) {
        // Appends the carriage return, waits 50 ms and reads up to END_STATION within
        // READ_TIME_OUT. The reply bytes pass through bytes2HexString and convertHexToString to
        // become text. Callers compare that text with values ending in a carriage return, such as
        // RESPONSE_SUCCESS. A failed write, a timeout or an empty reply gives null.
        byte[] rec = null;
        if (write((command + "\r").getBytes(StandardCharsets.UTF_8))) {
            sleep(50);
            rec = readEx(READ_TIME_OUT, END_STATION);
        }
        if (rec != null && rec.length > 0) {
            final String buff = RFIDUtils.bytes2HexString(rec);
            if (buff != null) {
                return RFIDUtils.convertHexToString(buff);
            }
        }
        return null;
    }

    /**
     * 发送命令（自动追加 \r），等待指定时间后读取以 \r 结尾的响应
     *
     * @param command 命令
     * @param delay   发送后等待的时间
     * @return 响应字符串，失败返回 null
     */
    private String sendCommand(String command, int delay) {
        // Same exchange as the one-argument sendCommand, but the caller picks the wait before
        // reading. Block and data-file commands pass 100 ms, and page selection, iCLASS
        // authentication and card-type queries pass 200 ms.
        byte[] rec = null;
        if (write((command + "\r").getBytes(StandardCharsets.UTF_8))) {
            sleep(delay);
            rec = readEx(READ_TIME_OUT, END_STATION);
        }
        if (rec != null && rec.length > 0) {
            return RFIDUtils.convertHexToString(RFIDUtils.bytes2HexString(rec));
        }
        return null;
    }

    /**
     * 用于配置要读取的卡类型
     *
     * @param typeList1 长度至少为 1，有效取值 64~90，超出范围的值被忽略
     * @param typeList2 长度至少为 1，有效取值 128~139，超出范围的值被忽略
     * @return 0或者负错误代码
     */
    public int setTagTypes(int[] typeList1, int[] typeList2) {
        if (typeList1 == null || typeList1.length < 1) return -16003;
        if (typeList2 == null || typeList2.length < 1) return -16004;

        // 每个类型对应一个位
        int value1 = 0x00;
        // Each accepted type sets one bit: 64..90 map to bits 0..26 of value1, and 128..139 map to
        // bits 0..11 of value2. So {64, 66} gives 0b101 = 5, and {128, 139} gives 0x801. Values
        // outside these ranges are dropped without an error, so such a list still sends a zero
        // mask.
        for (int b : typeList1)
        {
            if (b >= 64 && b <= 90) value1 |= (1 << (b - 64));
        }
        // Each mask is formatted and passed through RFIDUtils.flipHexStr before being placed in
        // the command, the same flipping that getTagTypes applies when decoding.
        final String buf1 = RFIDUtils.flipHexStr(String.format("", value1));

        int value2 = 0x00;
        for (int b : typeList2)
        {
            if (b >= 128 && b <= 139) value2 |= (1 << (b - 128));
        }
        final String buf2 = RFIDUtils.flipHexStr(String.format("", value2));
        final String resp = sendCommand(String.format("", buf1, buf2));

        // This command counts as successful only on the exact reply 00 plus a carriage return, not
        // on RESPONSE_SUCCESS.
        if (resp != null && resp.equals("00\r")) return 0;
        return -1;
    }

    /**
     * 用于获读写器取要读取的类型卡
     *
     * @param typeList1 待返回的卡数组, 长度：【 27】
     * @param typeList2 待返回的卡数组, 长度：【12】
     * @param length1   输出返回 typeList1 数组中有多少个值
     * @param length2   输出返回 typeList2 数组中有多少个值
     * @return 0或者负错误代码
     * @see #setTagTypes
     */
    public int getTagTypes(int[] typeList1, int[] typeList2, int[] length1, int[] length2) {
        // The output arrays must hold the 27 and 12 types that setTagTypes can encode. length1 and
        // length2 each receive their list's count in element 0.
        if (typeList1 == null || typeList1.length < 27) return -16003;
        if (typeList2 == null || typeList2.length < 12) return -16004;
        if (length1 == null || length1.length < 1) return -16003;
        if (length2 == null || length2.length < 1) return -16004;
        final String resp = sendCommand("0503");

        if (resp == null || resp.length() < 1) return -1;
        // Drops the first two characters and the trailing carriage return. The rest must be at
        // least 16 characters: the first 8 are the first mask, and everything after them is the
        // second mask.
        final String data = resp.substring(2, resp.length() - 1);
        if (data.length() < 16) return -1;

        // 去掉开头的两个字符， 结尾的 \r 不读取
        try {
            final String hexStrOfFirst8Card = RFIDUtils.flipHexStr(data.substring(0, 8));
            // Flipping and then expanding 8 hex digits gives a 32-character bit string. hex2bin
            // keeps leading zeros, so each digit contributes exactly four characters.
            final String typeByte = hex2bin(hexStrOfFirst8Card);

            int cardTypeIndex = 0x00;
            // Each '1' at index k is stored as type 0x5F - k, so k = 31 gives 64 and k = 5 gives
            // 90, the bounds that setTagTypes accepts. The loop walks from the end of the string
            // down to index 1, filling typeList1 from the front.
            for (int k = (typeByte.length() - 1); k > 0; k--)
            {
                final char b = typeByte.charAt(k);
                final int c = b - 0x30;
                if (c == 0x01) typeList1[cardTypeIndex++] = (0x5F) - k;
            }
            length1[0] = (cardTypeIndex);
        } catch (Exception e) {
            Arrays.fill(typeList1, 0);
            length1[0] = (0);
            e.printStackTrace();
        }

        try {
            final String hexStrOfLast8Card = RFIDUtils.flipHexStr(data.substring(8));
            final String typeByte = hex2bin(hexStrOfLast8Card);

            int cardTypeIndex = 0x00;
            for (int k = (typeByte.length() - 1); k > 0; k--)
            {
                final char b = typeByte.charAt(k);
                final int c = b - 0x30;
                // Here index k maps to 0x9F - k, so k = 31 gives 128 and k = 20 gives 139,
                // matching the second range of setTagTypes.
                if (c == 0x01) typeList2[cardTypeIndex++] = (0x9F) - k;
            }
            length2[0] = (cardTypeIndex);
        } catch (Exception e) {
            Arrays.fill(typeList2, 0);
            length2[0] = (0);
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * @param typeList1 待返回的卡数组, 长度：【 27】
     * @param typeList2 待返回的卡数组, 长度：【12】
     * @param length1   输出返回 typeList1 数组中有多少个值
     * @param length2   输出返回 typeList2 数组中有多少个值
     * @return 0或负错误代码
     */
    public int getSupportedTagTypes(int[] typeList1, int[] typeList2, int[] length1, int[] length2) {
        // Same validation, reply layout and bit decoding as getTagTypes. Only the command differs:
        // 0504 instead of 0503.
        if (typeList1 == null || typeList1.length < 27) return -16003;
        if (typeList2 == null || typeList2.length < 12) return -16004;
        if (length1 == null || length1.length < 1) return -16003;
        if (length2 == null || length2.length < 1) return -16004;

        final String resp = sendCommand("0504");
        if (resp == null || resp.length() < 1) return -1;
        final String data = resp.substring(2, resp.length() - 1);
        if (data.length() < 16) return -1;

        // 去掉开头的两个字符， 结尾的 \r 不读取
        try {
            final String hexStrOfFirst8Card = RFIDUtils.flipHexStr(data.substring(0, 8));
            final String typeByte = hex2bin(hexStrOfFirst8Card);

            int cardTypeIndex = 0x00;
            for (int k = (typeByte.length() - 1); k > 0; k--)
            {
                final char b = typeByte.charAt(k);
                final int c = b - 0x30;
                if (c == 0x01) typeList1[cardTypeIndex++] = (0x5F) - k;
            }
            length1[0] = (cardTypeIndex);
        } catch (Exception e) {
            Arrays.fill(typeList1, 0);
            length1[0] = (0);
            e.printStackTrace();
        }

        try {
            final String hexStrOfLast8Card = RFIDUtils.flipHexStr(data.substring(8));
            final String typeByte = hex2bin(hexStrOfLast8Card);

            int cardTypeIndex = 0x00;
            for (int k = (typeByte.length() - 1); k > 0; k--)
            {
                final char b = typeByte.charAt(k);
                final int c = b - 0x30;
                if (c == 0x01) typeList2[cardTypeIndex++] = (0x9F) - k;
            }
            length2[0] = (cardTypeIndex);
        } catch (Exception e) {
            Arrays.fill(typeList2, 0);
            length2[0] = (0);
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 用于验证 DESFIRE 卡。
     *
     * @param key        验证的Key , 长度固定为 16 byte
     * @param keyNumber  key的编号
     * @param securityA  安全级别参数
     * @param securityB  安全级别参数
     * @return 返回0表示成功，负错误代码
     */
    public int DESFire_authenticate(byte[] key, int keyNumber, int securityA, int securityB) {
        // The 16-byte key becomes 32 hex characters from bytes2HexString. keyNumber, the fixed
        // 0010 and the two security values are placed around it by the command formats. Only a
        // reply equal to RESPONSE_SUCCESS counts as success; any other reply, or none, gives -1.
        if (key == null || key.length != DESFIRE_AUTH_KEY_LENGTH) return -16106;
        final String RwKey = RFIDUtils.bytes2HexString(key);
        final String command = "" + String.format("", keyNumber)
                + "0010"
                + RwKey
                + String.format("", securityA, securityB);
        final String resp = sendCommand(command);
        if (resp != null && resp.equals(RESPONSE_SUCCESS)) return 0;
        return -1;
    }

	/**
	 * @param applicationID 字节数组长度 为4 <br/>
	 * @param selection_mode 选择模式
	 * @return 返回0表示成功，负错误代码
	 */
	public int DESFire_selectApplication(byte[] applicationID, int selection_mode) {
        // The four ID bytes are formatted last byte first by byteArrayToFlipString, so {01, 02,
        // 03, 04} goes out in the order 04, 03, 02, 01.
        if (applicationID == null || applicationID.length != DESF_APPLICATION_ID_DATA_LENGTH) return -16105;
        final String buf = byteArrayToFlipString(applicationID);
		final String respData = sendCommand(String.format("", selection_mode, buf));
        if (respData != null && respData.equals(RESPONSE_SUCCESS)) return 0;
        return -1;
	}

	/**
	 * @param applicationID 应用程序ID, 长度 4个字节
	 * @param settings 应用设置，1 byte
	 * @param numberOfKeys Number of application keys. 1 byte
	 * @return 返回0表示成功，负错误代码
	 */
	public int DESFire_createApplication(byte[] applicationID, int settings, int numberOfKeys) {
        if (applicationID == null || applicationID.length != DESF_APPLICATION_ID_DATA_LENGTH) return -16105;
		// Built from settings, the reversed application ID and numberOfKeys, followed by six fixed
		// zero digits. Neither settings nor numberOfKeys is range-checked, so values above one
		// byte reach the format unchanged.
		final String command = "" + String.format("", settings)
                + byteArrayToFlipString(applicationID)
                + "" + String.format("", numberOfKeys) + "000000";
		final String respData = sendCommand(command);
		if (respData != null && respData.equals(RESPONSE_SUCCESS)) return 0;
		return -1;
	}

	/**
	 * @param applicationID 4字节ApplicationID数组
	 * @return 返回0表示成功，负错误代码
	 */
	public int DESFire_deleteApplication(byte[] applicationID, int selectionMode) {
		if (applicationID == null || applicationID.length != DESF_APPLICATION_ID_DATA_LENGTH) return -16105;
		// Uses the same reversed ID encoding as DESFire_selectApplication. selectionMode goes into
		// the command without a range check.
		final String cardIdHex = byteArrayToFlipString(applicationID);
		final String respData = sendCommand(String.format("", selectionMode, cardIdHex));
		if (respData != null && respData.equals(RESPONSE_SUCCESS)) return 0;
        return -1;
	}

	/**
	 * @param fileType 文件类型
	 * @param fileNumber	 文件号， 取值范围 0-31。   1byte
	 * @param dataFileSize 文件大小. 4byte
	 * @return 0或负错误代码
	 */
	public int DESFire_createDataFile(int fileType, int fileNumber, int dataFileSize) {
        // Only the file number is checked. dataFileSize goes through convertLittleEndian(4, ...),
        // which pads it to eight hex digits before flipping, with fixed zero fields before and
        // after it.
        if (fileNumber > DESF_FILE_NO_MAX || fileNumber < DESF_FILE_NO_MIN) return -16101;

        final String command = "" + String.format("", fileType, fileNumber)
                + "00000000"
                + convertLittleEndian(4, dataFileSize)
                + "000000000000000000000000";
		final String data = sendCommand(command);
		if (data != null && data.equals(RESPONSE_SUCCESS)) return 0;
		return -1;
	}

	/**
	 * 写入数据文件
	 *
	 * @param data 要写入的数据，长度 1~255
	 * @param offset 文件偏移量，取值范围 0-65535
	 * @param fileID 写的文件号， 取值范围 0-31
	 * @param fileType 操作类型
	 * @return 0或负错误代码
	 */
	public int DESFire_writeDataFile(byte[] data, int offset, int fileID, int fileType) {
        // Checks run in the order file number, offset, data length. An input that is bad in
        // several ways reports the first failing code.
        if (fileID > DESF_FILE_NO_MAX || fileID < DESF_FILE_NO_MIN) return -16101;

        if (offset > DESF_RW_FILE_OFFSET_MAX || offset < DESF_RW_FILE_OFFSET_MIN) return -16102;

        if (data == null || data.length == 0 || data.length > DESFIRE_READ_WRITE_MAX_LEN) return -16104;

        final String dataStr = RFIDUtils.bytes2HexString(data);
        // The offset is encoded as four hex digits by convertLittleEndian(2, offset), followed by
        // data.length, the hex data and COMMSET_PLAIN. The reply is read 100 ms after sending.
        final String command = String.format("", fileType, fileID, convertLittleEndian(2, offset),
                data.length, dataStr, COMMSET_PLAIN);
		final String rect = sendCommand(command, 100);
		if (rect != null && rect.equals(RESPONSE_SUCCESS)) return 0;
		return -1;
	}

	/**
	 * 读取数据文件，单次读取长度最大为 255 Byte
	 *
	 * @param pucData  读到的数据，长度为待读取的字节数（1~255）
	 * @param offset   文件偏移量，取值范围 0-65535
	 * @param nodeID   读取的文件号, 取值范围 0-31
	 * @param op_mode  操作模式
	 * @param pusRealDataLengthArray 有效数据长度
	 * @return 0或负错误代码
	 */
	public int DESFire_readDataFile(byte[] pucData, int offset, int nodeID, int op_mode, int[] pusRealDataLengthArray) {
        // The requested length is pucData.length, so the caller sizes the buffer to the number of
        // bytes wanted. pusRealDataLengthArray[0] receives how many actually came back.
        if (nodeID > DESF_FILE_NO_MAX || nodeID < DESF_FILE_NO_MIN) return -16101;

        if (offset > DESF_RW_FILE_OFFSET_MAX || offset < DESF_RW_FILE_OFFSET_MIN) return -16102;

        if (pucData == null || pucData.length == 0 || pucData.length > DESFIRE_READ_WRITE_MAX_LEN) return -16103;

        if (pusRealDataLengthArray == null || pusRealDataLengthArray.length == 0) return -16108;

        final String command = String.format("", op_mode, nodeID,
                convertLittleEndian(2, offset), pucData.length, COMMSET_PLAIN);
        final String respData = sendCommand(command, 100);
		if (respData == null || respData.length() < 1) return -1;

        // A data reply is 0001, two more characters, the hex data and a carriage return. For the
        // reply 0001, two characters, 0A0B and a carriage return, hexData is 0A0B and two bytes
        // are copied.
        if (respData.startsWith(RESPONSE_SUCCESS_HEAD)) {
			final String body = respData.substring(RESPONSE_SUCCESS_HEAD.length());
            // 去掉开头的两个字符与结尾的 \r
            final String hexData = body.substring(2, body.length() - 1);
			try {
                // 返回获得的字节数组
                final byte[] receivedData = hexToByteArray(hexData);
                if (receivedData != null) {
                    final int respDataLen = receivedData.length;
                    // Copies as many bytes as the reader returned. A reply longer than pucData
                    // makes arraycopy throw, which the catch turns into -1 after logging.
                    System.arraycopy(receivedData, 0, pucData, 0, respDataLen);
                    pusRealDataLengthArray[0] = (respDataLen);
                    return 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "[readDataFile]: error, " + Log.getStackTraceString(e));
			}
		} else if (isDebug) {
			Log.w(TAG, "[readDataFile]: not start with \"0001\"");
		}
        // 错误情况
        return -1;
	}

	/**
	 * 向 DESFire 卡进行分段写入，超过单次写入长度（255）后会切片
	 *
	 * @param data       要写入的数据
	 * @param nodeID     写的文件号， 取值范围 0-31
	 * @param op_mode    操作模式
	 * @return 0或负错误代码
	 */
	public int DESFire_writeData(byte[] data, int nodeID, int op_mode) {
        if (data == null || data.length < 1) {
			if (isDebug) Log.e(TAG, "[DESFire_writeData]: invalid write data length");
            return -16104;
		}
        int data_len = data.length;

        // Data of at most 255 bytes goes out in one DESFire_writeDataFile call at offset 0. Longer
        // data is written in full 255-byte chunks at offsets 0, 255, 510 and so on, 50 ms apart,
        // followed by any remainder. For 600 bytes, that means chunks at 0 and 255 and a 90-byte
        // tail at 510.
        if (data_len > DESFIRE_READ_WRITE_MAX_LEN) {
            final int last_len = data_len % DESFIRE_READ_WRITE_MAX_LEN;
            final byte[] write_data = new byte[DESFIRE_READ_WRITE_MAX_LEN];
            int offset = 0x00;
            int nRet = -1;

			// data_len now marks where the full chunks end, and offset reaches exactly that value
			// when the loop finishes, which is where the tail starts.
			data_len -= last_len;
            while (offset < data_len) {
                System.arraycopy(data, offset, write_data, 0, DESFIRE_READ_WRITE_MAX_LEN);
                nRet = DESFire_writeDataFile(write_data, offset, nodeID, op_mode);
                if (nRet == 0) {
					if (isDebug) Log.d(TAG, "[DESFire_writeData]: writeData success, offset=" + offset);
                } else {
					if (isDebug) Log.w(TAG, "[DESFire_writeData]: writeData failed, offset=" + offset);
                    // Stops at the first failing chunk and returns its code. Earlier chunks stay
                    // written on the card.
                    return nRet;
                }

                offset += DESFIRE_READ_WRITE_MAX_LEN;
                SystemClock.sleep(50L);
            }

            if (last_len > 0) {
                final byte[] data_end = Arrays.copyOfRange(data, offset, offset + last_len);
                nRet = DESFire_writeDataFile(data_end, offset, nodeID, op_mode);
                if (nRet == 0) {
					if (isDebug) Log.d(TAG, "[DESFire_writeData]: writeData success, offset=" + offset + ", last len=" + last_len);
                } else {
					if (isDebug) Log.w(TAG, "[DESFire_writeData]: writeData failed, offset=" + offset + ", last len=" + last_len);
                }
            }
			// With a tail, the tail's status is returned. With none, as for exactly 510 bytes, the
			// last full chunk's status is returned.
			return nRet;
		} else {
            final int writeStatus = DESFire_writeDataFile(data, 0, nodeID, op_mode);
            if (writeStatus == 0) {
				if (isDebug) Log.d(TAG, "[DESFire_writeData]: writeData success");
            } else {
				if (isDebug) Log.w(TAG, "[DESFire_writeData]: writeData failed");
            }
			return writeStatus;
		}
	}

	/**
	 * 从 DESFire 卡分段读出，超过单次读出长度（255）后会切片
	 * @param pucData    要读取的数据
	 * @param nodeID     读取的文件号, 取值范围 0-31
	 * @param nOp_mode   操作模式
	 * @param outLength  输出Buffer中数据的有效长度
	 * @return 0或负错误代码
	 */
	public int DESFire_readData(byte[] pucData, int nodeID, int nOp_mode, int[] outLength) {
        if (pucData == null || pucData.length < 1) {
			if (isDebug) Log.e(TAG, "[DESFire_readData]: invalid read data length");
			return -16103;
		}

        if (outLength == null || outLength.length == 0) return -16108;

        // Clears anything left in the shared buffer before this read's chunks are collected.
        if (tempDataStream != null) tempDataStream.reset();

		int offset;
        int data_len = pucData.length;
        int nRet;
        // A buffer of at most 255 bytes is filled by one file read at offset 0. Larger buffers are
        // read in 255-byte chunks at the same offsets DESFire_writeData uses, and each chunk is
        // appended to tempDataStream.
        if (data_len <= DESFIRE_READ_WRITE_MAX_LEN) {
            final byte[] readBuff = new byte[data_len];
            final int[] len = new int[1];
            nRet = DESFire_readDataFile(readBuff, 0, nodeID, nOp_mode, len);
            if (nRet == 0) {
                if (tempDataStream != null) {
                    try {
                        tempDataStream.write(readBuff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
				outLength[0] += len[0];
            }
        } else {
            final int last_len = data_len % DESFIRE_READ_WRITE_MAX_LEN;
            final byte[] readBuff = new byte[DESFIRE_READ_WRITE_MAX_LEN];
            // 读出数据的数组
            final byte[] data_end;
            final int[] len = new int[1];
            nRet = -1;
            offset = 0;

			data_len -= last_len;
            while (offset < data_len) {
                nRet = DESFire_readDataFile(readBuff, offset, nodeID, nOp_mode, len);
                if (nRet == 0) {
                    if (tempDataStream != null) {
                        try {
                            // Appends the whole 255-byte buffer, whatever length the reader
                            // reported for this chunk.
                            tempDataStream.write(readBuff);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isDebug) {
                        Log.d(TAG, "[DESFire_readData]: read success, offset=" + offset);
                    }
                } else {
                    // A failing chunk ends the read at once. Bytes gathered so far stay in
                    // tempDataStream until the next reset.
                    return nRet;
                }
                offset += DESFIRE_READ_WRITE_MAX_LEN;
                SystemClock.sleep(50L);
            }

            if (last_len > 0) {
                data_end = new byte[last_len];
                len[0] = 0x00;
                nRet = DESFire_readDataFile(data_end, offset, nodeID, nOp_mode, len);
                if (nRet == 0) {
                    if (tempDataStream != null) {
                        try {
                            tempDataStream.write(data_end);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // On success, the gathered bytes are copied to the front of pucData, and outLength[0] is
        // set to their count. This replaces whatever the single-read branch added to outLength[0].
        if (nRet == 0 && tempDataStream != null && tempDataStream.size() > 0) {
            final byte[] total_data = tempDataStream.toByteArray();
            System.arraycopy(total_data, 0, pucData, 0, total_data.length);
            outLength[0] = (tempDataStream.size());
            tempDataStream.reset();
            return 0;
        } else {
            return nRet;
        }
	}

    /**
     * 删除数据文件
     *
     * @param type Defines the functional operation.
     * @param fileID 文件号，取值范围 0~31
     * @return  0或负错误代码
     */
	public int DESFire_deleteFile(int type, int fileID) {
        // Only the file number is range-checked; type goes into the command unchecked.
        if (fileID > DESF_FILE_NO_MAX || fileID < DESF_FILE_NO_MIN) return -16101;

		final String command = String.format("", type, fileID);
		final String respData = sendCommand(command);

		if (respData != null && respData.equals(RESPONSE_SUCCESS)) return 0;
		return -1;
	}

	/**
	 * 用于修改应用中的单个密钥
	 *
	 * @param keyNum 更改key的编号，范围 : 0 至 255
	 * @param oldKey 旧的密钥，长度 16
	 * @param newkey 新的密钥，长度 16
	 * @param type   Defines the functional operation.
	 * @return 返回0表示成功，负错误代码
	 */
	public int DESFire_modifyAuthKey(int keyNum, byte[] oldKey, byte[] newkey, int type) {
        // keyNum must fit in one byte, 0 to 255. Both keys are sent as 32 hex characters, each
        // after a fixed 10 field, old key first.
        if (keyNum > BYTE_VALUE_MAX || keyNum < BYTE_VALUE_MIN) return -16107;
        if (oldKey == null || oldKey.length != DESFIRE_AUTH_KEY_LENGTH || newkey == null || newkey.length != DESFIRE_AUTH_KEY_LENGTH) return -16106;
        final String key_cmp = RFIDUtils.bytes2HexString(oldKey);
        final String key = RFIDUtils.bytes2HexString(newkey);
		final String command = "" + String.format("", type, keyNum)
                + "10"
                + key_cmp
                + "10"
                + key + "";
		final String respData = sendCommand(command);
		if (respData != null && respData.equals(RESPONSE_SUCCESS)) return 0;
		return -1;
	}

	/**
	 * 获取当前卡的剩余内存
	 * @param freeMemory 剩余内存大小（字节）。 长度要求不小于 1
	 * @return 0或负错误代码
	 */
	public int DESFire_getCardFreeMemory(int[] freeMemory) {
        if (freeMemory == null || freeMemory.length < 1) return -140018;
		final String command = CMD_DESF_GET_FREE_MEMORY;
		final String respStr = sendCommand(command);

		// A successful reply is exactly nine characters: eight hex digits and the carriage return.
		if (respStr != null && respStr.length() == 9) {
            // The amount is little-endian in bytes 2 and 3 of the four, so bytes 00 01 00 10 give
            // 0x00 + (0x10 << 8) = 4096. The method returns 0 once the length matches and writes
            // freeMemory[0] only when the digits decode to four bytes.
            final byte[] result = hexToByteArray(respStr.substring(0, respStr.length() - 1));
			if (result != null && result.length == 4)
                freeMemory[0] = ((result[2] & 0x00FF) + ((result[3] & 0x00FF) << 0x08));
			return 0;
		} else {
            return -1;
		}
	}

	/**
	 * 格式化DESFire 卡
	 * @return 0或负错误代码
	 */
	public int DESFire_formatCard() {
		final String command = CMD_DESF_FORMAT_CARD;
		final String resp = sendCommand(command);
		if (resp != null && resp.equals(RESPONSE_SUCCESS)) return 0;
		return -1;
	}

    /**
     * 设备复位上电
     */
    private void Upgrade_resetPower() {
        // Sends the reset command and ignores the reply. upgradeReaderFirmware calls it at the
        // start of every attempt, so each retry begins from the same reader state.
        final String command = "0001";
        sendCommand(command);
    }

    /**
     * 发送进入升级模式的命令
     * @return 0操作成功 / -1操作失败
     */
    private int Upgrade_sendUpgradeCommand() {
        // Each upgrade step writes a fixed frame, waits 50 ms and reads up to UPGRADE_TAIL.
        // Success requires fixed values at reply positions 1, 2, 4 and 5, so a reply of six bytes
        // or fewer fails.
        int ret = -1;
        final boolean result = write(new byte[] {});
        byte[] rec = null;
        if (result) {
            sleep(50);
            rec = readEx(READ_TIME_OUT, UPGRADE_TAIL);
        }
        if (rec != null && rec.length > 5) {
            if ((rec[1] == 0x00) && (rec[2] == 0x01) && (rec[4] == 0x07) && (rec[5] == 0x00)) ret = 0;
        }
        return ret;
    }

    /**
     * 发送查询设备状态的命令
     * @return 返回查询是否成功 0操作成功 / -1操作失败
     */
    private int Upgrade_checkDeviceState() {
        int ret = -1;
        final boolean result = write(new byte[] {});
        byte[] rec = null;
        if (result) {
            sleep(50);
            rec = readEx(READ_TIME_OUT, UPGRADE_TAIL);
        }
        // Needs at least 16 bytes with the expected header. Bytes 5..7, bytes 8..14 and byte 15
        // are only logged, so they do not affect the result.
        if (rec != null && rec.length > 15) {
            if ((rec[1] == 0x00) && (rec[2] == 0x0B) && (rec[4] == 0x50)) {
                // version
                final byte[] verArr = new byte[3];
                System.arraycopy(rec, 5, verArr, 0, 3);
                final String verStr = RFIDUtils.bytes2HexString(verArr);
                // version info
                final byte[] hwArr = new byte[7];
                System.arraycopy(rec, 8, hwArr, 0, 7);
                final String hwStr = RFIDUtils.bytes2HexString(hwArr);
                // operation mode
                final byte mode = rec[15];
                if (isDebug) Log.d(TAG, "[checkDeviceState]: version:" + verStr + "" + hwStr + ", mode:" + mode);
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * 发送擦除 flash 的命令
     * @return 0操作成功 / -1操作失败
     */
    private int Upgrade_eraseFlash() {
        int ret = -1;
        final boolean result = write(new byte[] {});
        byte[] rec = null;
        if (result) {
            sleep(50);
            // Erasing gets 5000 ms to answer instead of READ_TIME_OUT.
            rec = readEx(5000, UPGRADE_TAIL);
        }
        if (rec != null && rec.length > 5) {
            if ((rec[1] == 0x00) && (rec[2] == 0x01) && (rec[4] == 0x52) && (rec[5] == 0x00)) ret = 0;
        }
        return ret;
    }

    /**
     * 发送升级文件数据
     * @param data 升级文件数据
     * @param dataLength 数据长度，须与 data 长度一致
     * @return 0操作成功 / -1操作失败
     */
    private int Upgrade_sendUpgradeData(byte[] data, final int dataLength) {
        // dataLength must equal data.length, because the frame's length field and the copy size
        // are both taken from it.
        if (data == null || data.length == 0 || data.length != dataLength) {
            if (isDebug) Log.e(TAG, "[sendFirmwareData]: invalid data size");
            return -140018;
        }

        int ret = -1;
        // Frame layout: 0xAA, the payload length as two big-endian bytes, two fixed bytes, the
        // payload, then UPGRADE_TAIL. A 120-byte slice gives buf[1] = 0x00, buf[2] = 0x78 and a
        // 126-byte frame.
        byte[] buf = new byte[6 + dataLength];
        buf[0] = (byte) 0xAA;
        buf[1] = (byte) ((dataLength >> 8) & 0xFF);
        buf[2] = (byte) (dataLength & 0xFF);
        buf[3] = (byte) 0xA2;
        buf[4] = (byte) 0x53;
        System.arraycopy(data, 0, buf, 5, dataLength);
        buf[5 + dataLength] = UPGRADE_TAIL;

        final boolean result = write(buf);

        byte[] rec = null;
        if (result) {
            sleep(50);
            // Each slice may take up to 5000 ms to be acknowledged. The acknowledgement must carry
            // 0x03 at position 2, unlike the other steps.
            rec = readEx(5000, UPGRADE_TAIL);
        }
        if (rec != null && rec.length > 5) {
            if ((rec[1] == 0x00) && (rec[2] == 0x03) && (rec[4] == 0x54) && (rec[5] == 0x00)) ret = 0;
        }
        return ret;
    }

    /**
     * 发送保存升级数据的命令
     * @param checksum 升级文件校验码
     * @return 0操作成功 / -1操作失败
     */
    private int Upgrade_saveUpgradeData(int checksum) {
        int ret = -1;

        byte[] buf = new byte[] {};
        buf[5] = (byte) (checksum & 0xFF);
        final boolean result = write(buf);
        byte[] rec = null;
        if (result) {
            sleep(50);
            rec = readEx(READ_TIME_OUT, UPGRADE_TAIL);
        }
        if (rec != null && rec.length > 5) {
            if ((rec[1] == 0x00) && (rec[2] == 0x01) && (rec[4] == 0x56) && (rec[5] == 0x00)) {
                ret = 0;
            }
        }
        return ret;
    }

    @Override
    public long getReadInterval() {
        return 100;
    }

    /**
     * @param path 升级文件的地址
     * @param listener 升级过程监听器
     */
    public void upgradeReaderFirmware(String path, UpgradeProgressListener listener) {
        // Runs the whole upgrade on the calling thread and reports through listener, which may be
        // null. Each of up to 10 attempts restarts from the power reset and runs, in order: enter
        // upgrade mode, check state, erase, send the file in slices, then save with the checksum.
        // A failed step records its code and message and moves on to the next attempt.
        final long starTime = SystemClock.elapsedRealtime();
        final File file = new File(path);

        if (!file.exists()) {
			if (isDebug) Log.w(TAG, "[upgradeFirmware]: upgrade file not exist");
            if (listener != null) listener.onError(-17000, "upgrade file not exist");
            return;
        }

		if (!file.isFile()) {
			if (isDebug) Log.w(TAG, "[upgradeFirmware]: not a file");
            if (listener != null) listener.onError(-17001, path + "not a file");
            return;
        }

        // The whole file is held in memory. readFileBytes returns null if the file cannot be
        // opened or read.
        byte[] fileData = readFileBytes(path);
        if (fileData == null) {
			if (isDebug) Log.w(TAG, "[upgradeFirmware]: unable to read upgrade file data");
            if (listener != null) listener.onError(-17001, "unable to read upgrade file data");
            return;
        }

        // 计算出来的校验和
        final int checksum = calcUpgradeCheckSum(fileData);
        int ret = -1;
        String errorMsg = "";
        int errorCode = -1;
        // 整个升级流程最多重试 10 次
        for (int allRetry = 0; allRetry < 10; allRetry++) {

            if (isDebug) Log.d(TAG, "[upgradeFirmware]: step1, reset power");
            Upgrade_resetPower();

            // Up to 10 tries, 100 ms apart, to put the reader into upgrade mode before this
            // attempt is abandoned.
            for (int toBootRetry = 0; toBootRetry < 10; toBootRetry++) {
                if (isDebug) Log.d(TAG, "[upgradeFirmware]: step2, send upgrade command");
                ret = Upgrade_sendUpgradeCommand();
                if (ret != 0) {
					if (isDebug) Log.w(TAG, "[upgradeFirmware]: step2, send upgrade command failed");
                    // 每间隔 100 ms 再试一次
                    sleep(100);
                    continue;
                } else break;
            }
            if (ret != 0) {
                errorCode = -17002;
                errorMsg = "send upgrade command failed";
                continue;
            }

			if (isDebug) Log.d(TAG, "[upgradeFirmware]: step3, get device state");
            ret = Upgrade_checkDeviceState();
            if (ret != 0) {
				if (isDebug) Log.w(TAG, "[upgradeFirmware]: step3, get device state failed");
                // 间隔 100 ms 再试一次
                sleep(100);
                errorCode = -17003;
                errorMsg = "check reader state failed";
                continue;
            }

			if (isDebug) Log.d(TAG, "[upgradeFirmware]: step4, erase flash");
            ret = Upgrade_eraseFlash();
            if (ret != 0) {
				if (isDebug) Log.w(TAG, "[upgradeFirmware]: step4, erase flash failed");
                // 间隔 100 ms 再试一次
                sleep(100);
                errorCode = -17004;
                errorMsg = "erase flash failed";
                continue;
            }

            // 单次传输切片大小
            final int sizePerSlice = 120;

            final int file_len = fileData.length;
            final int last_len = file_len % sizePerSlice;
            // step5 发送升级文件
			if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5, send upgrade file data, upgrade file size=" + file_len);
            int sendIndex = 0;
            while (sendIndex < file_len - last_len) {
                final byte[] data = Arrays.copyOfRange(fileData, sendIndex, sendIndex + sizePerSlice);
                int sendFirmwareRetryCount = 0;

                // 每次发数据允许最多重试3次
                while (sendFirmwareRetryCount < 3) {
                    ret = Upgrade_sendUpgradeData(data, sizePerSlice);
                    sendFirmwareRetryCount++;
                    if (ret != 0) {
						if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5, send upgrade file data failed, index=" + sendIndex + ", retry count=" + sendFirmwareRetryCount);
                        // 间隔 80 ms 再发一次 数据
                        sleep(80);
                        continue;
                    } else {
						if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5, send upgrade file data success, index=" + sendIndex);
                        break;
                    }
                }

                if (ret != 0) {
                    // 发送失败，停止发送
					if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5, stop sending upgrade data");
                    break;
                } else {
                    // Progress uses the start index of the slice just sent. The first slice
                    // reports 0, and the slice at 840 of a 1000-byte file reports 84. Completion
                    // is signalled by onUpgradeComplete, not by a value of 100.
                    final int progress = (int) (sendIndex * 1f / file_len * 100.0);
					if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5, sending the upgrade file data, now " + progress + "%");
                    if (listener != null) listener.onProgressUpdate(progress);

                    sleep(50);
                }
                sendIndex += sizePerSlice;
            }

            if (ret != 0) {
				if (isDebug) Log.w(TAG, "[upgradeFirmware]: error were caught while send upgrade data, retry soon");
                errorCode = -17005;
                errorMsg = "send upgrade file data failed";
                // 间隔 100 ms 再试一次
                sleep(100);
                continue;
            }

            // The remainder, shorter than 120 bytes, is sent under the same three-try rule, and
            // its frame's length field carries last_len instead of 120.
            if (last_len > 0) {
                // 有余数, 发送剩下的
                int firmwareRetryCount = 0;
                while (firmwareRetryCount < 3) {
                    ret = Upgrade_sendUpgradeData(Arrays.copyOfRange(fileData,
                            sendIndex, sendIndex + last_len), last_len);
                    firmwareRetryCount++;
                    if (ret != 0) {
						if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5.5, send the last upgrade file data failed");
                        // 间隔 80 ms 再发一次 数据
                        sleep(80);
                        continue;
                    } else {
						if (isDebug) Log.d(TAG, "[upgradeFirmware]: step5.5, send the last upgrade file data success, last len=" + last_len);
                        break;
                    }
                }
                if (ret != 0) {
                    // 间隔 100 ms 再试一次
                    sleep(100);
                    errorCode = -17005;
                    errorMsg = "send upgrade file data failed";
                    continue;
                } else if (isDebug) {
					Log.d(TAG, "[upgradeFirmware]: step5.5, send the last upgrade file data success, len=" + last_len);
                }
            }

			if (isDebug) Log.d(TAG, "[upgradeFirmware]: step6, save upgrade data");
            // Saving is the last step. Its success breaks out of the retry loop with ret at 0.
            ret = Upgrade_saveUpgradeData(checksum);
            if (ret != 0) {
				if (isDebug) Log.w(TAG, "[upgradeFirmware]: step6, save upgrade data failed");
                // 间隔 100 ms 再试一次
                sleep(100);
                errorCode = -17006;
                errorMsg = "save upgrade data failed";
                continue;
            } else {
				if (isDebug) Log.d(TAG, "[upgradeFirmware]: upgrade finished");
                break;
            }

        }
        // 固件升级完毕
        if (ret == 0) {
            // ret is 0 here only when some attempt reached a successful save. Otherwise the code
            // and message of the last failed step go to onError.
            if (listener != null) listener.onUpgradeComplete();
        } else {
            if (listener != null) listener.onError(errorCode, errorMsg);
        }
		if (isDebug) Log.d(TAG, "[upgradeFirmware]: cost time=" + (SystemClock.elapsedRealtime() - starTime) / 1000);
    }

    /***
     * @param data data
     * @return byte数组的校验和
     */
    private int calcUpgradeCheckSum(byte[] data) {
        // Adds the signed byte values and keeps the low 8 bits, which equals the unsigned byte sum
        // modulo 256. Bytes 0xFF and 0x02 give -1 + 2 = 1, the same as 257 mod 256. An empty array
        // gives 0.
        int sum = 0x00;
        for (byte b : data) {
            sum += b;
        }
        sum &= 0x000000FF;
        return sum;
    }

    /**
     *
     * @param maxLen 命令参数，范围 1~255
     * @param pacData 存储PAC BITS数据，固定长度为8
     * @param hexLength 输出PAC数据的十六进制长度
     * @param bitCount 输出PAC数据的二进制长度
     * @return 0或负错误代码
     */
    public int HIDiCLASS_getPACBits(int maxLen, byte[] pacData, int[] hexLength, int[] bitCount) {
        // pacData must be exactly 8 bytes, because the result is written as a big-endian long.
        if (pacData == null || pacData.length != 8) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_getPACBits]: invalid pacData size");
            return -16206;
        }

        if (bitCount == null || bitCount.length < 1) return -16210;

        // maxLen is sent as a command parameter and must be 1..255. bitCount is checked before it,
        // so a missing output array fails first.
        if (maxLen <= 0 || maxLen > 255) return -16207;

        final String command = String.format("", maxLen);
        final String sectorData = sendCommand(command, 100);
        if (sectorData != null && sectorData.startsWith(RESPONSE_SUCCESS_HEAD)) {
			if (isDebug) Log.i(TAG, "[HIDiCLASS_getPACBits]: response=" + sectorData);
            final String buff = sectorData.replace("\r", "");

            // 第 4~6 位为 PAC 数据的位数
            final String pacSize = buff.substring(4, 6);
            final int pacSizeValue = Integer.parseInt(pacSize, 16);
            bitCount[0] = (pacSizeValue);
			if (isDebug) Log.d(TAG, "[HIDiCLASS_getPACBits]: PAC bit count=" + pacSizeValue);

            // 随后 1 个字节为 PAC 数据长度，之后为 PAC 数据
            String body = buff.substring(6);
            boolean flag = !Pattern.matches(REGEX_HEX_DECIMAL, body);
            if (TextUtils.isEmpty(body) || flag) {
                return -16208;
            } else {
                final String buf = body.substring(0, 2);
                final int len = Integer.parseInt(buf, 16);
                hexLength[0] = (len * 2);

                final String raw = body.substring(2);
                if (raw.length() < len) return -16209;

                // 计算PAC BITS大小
                final long pacBits = calcPac(pacSizeValue, hex2bin(raw));
                if (isDebug) {
                    final String pacHex = Long.toHexString(pacBits).toUpperCase(Locale.ROOT);
                    Log.d(TAG, "[HIDiCLASS_getPACBits]:PAC long = " + pacBits + ", HEX = " + pacHex);
                }
                // 将PAC BITS转成byte[]存到pacData中
                final byte[] pacBytes = longToBytes(pacBits);

                if (pacData.length < pacBytes.length) {
                    return -16206;
                } else {
                    System.arraycopy(pacBytes, 0, pacData, 0, pacBytes.length);
                }
                return 0;
            }
        } else return -1;
    }

    /**
     * 根据卡类型校验 book 与 page 后选择页
     *
     * @param cardMode   卡类型
     * @param book       book 号
     * @param pageNumber page 号
     * @return 0或负错误代码
     */
    public int HIDiCLASS_selectPage(int cardMode, int book, int pageNumber) {
        int checkStatus;
        boolean bookValid;
        boolean pageValid;
        // Checks book and page against the layout of cardMode before anything is sent. Mode 2
        // allows book 0 pages 0..7, mode 3 book 0 page 0, mode 4 book 0 pages 0..7 or book 1 page
        // 0, mode 5 book 0 or 1 page 0, and mode 6 book 1 page 0. A bad page alone gives -16201, a
        // bad book alone -16200, both -16220, and an unknown mode -16221.
        switch (cardMode) {
            case 2:
                bookValid = book == 0x00;
                pageValid = pageNumber >= BYTE_VALUE_MIN && pageNumber <= 0x07;
                checkStatus = bookValid ? (pageValid ? 0 : -16201) : (pageValid ? -16200 : -16220);
                break;
            case 3:
                bookValid = book == 0x00;
                pageValid = pageNumber == 0x00;
                checkStatus = bookValid ? (pageValid ? 0 : -16201) : (pageValid ? -16200 : -16220);
                break;
            case 4:
                // In mode 4, a book outside 0..1 reports -16200 even when the page is also bad,
                // and for book 1 only page 0 passes.
                if (book < BYTE_VALUE_MIN || book > 0x01) {
                    checkStatus = -16200;
                } else if (book == 0x00 ? (pageNumber >= BYTE_VALUE_MIN && pageNumber <= 0x07) : (pageNumber == 0x00)) {
                    checkStatus = 0;
                } else {
                    checkStatus = -16201;
                }
                break;
            case 5:
                bookValid = book >= BYTE_VALUE_MIN && book <= 0x01;
                pageValid = pageNumber == 0x00;
                checkStatus = bookValid ? (pageValid ? 0 : -16201) : (pageValid ? -16200 : -16220);
                break;
            case 6:
                bookValid = book == 0x01;
                pageValid = pageNumber == 0x00;
                checkStatus = bookValid ? (pageValid ? 0 : -16201) : (pageValid ? -16200 : -16220);
                break;
            default:
                checkStatus = -16221;
                break;
        }

        if (checkStatus != 0x00) return checkStatus;

        // The two-int call resolves to the private overload, which checks book 0..1 and page 0..7
        // again and then sends the select command.
        return HIDiCLASS_selectPage(book, pageNumber);
    }

    /**
     * @param index      book 号，范围 0~1
     * @param pageNumber page 号，范围 0~7
     * @return 0或负错误代码
     */
    private int HIDiCLASS_selectPage(int index, int pageNumber) {
        if (index < BYTE_VALUE_MIN || index > 0x01) {
            if (isDebug) Log.e(TAG, "[HIDiCLASS_selectPage]: invalid book number");
            return -16200;
        }
        if (pageNumber < BYTE_VALUE_MIN || pageNumber > 0x07) {
            if (isDebug) Log.e(TAG, "[HIDiCLASS_selectPage]: invalid page number");
            return -16201;
        }

        // The reply is read 200 ms after sending. Success needs 0001 followed by hex that decodes
        // to exactly 8 bytes; those bytes are checked but not kept.
        final String command = String.format("", index, pageNumber);
        final String sectorData = sendCommand(command, 200);
        if (sectorData != null && sectorData.startsWith(RESPONSE_SUCCESS_HEAD)) {
            final String body = sectorData.replace("\r", "");
            //Drop the response status and get the sector data,
            final String buff = body.substring(RESPONSE_SUCCESS_HEAD.length());
            final byte[] bytes = hexToByteArray(buff);
            if (bytes != null && bytes.length == 8) {
                return 0;
            }
        }
        return -1;
    }

    /**
     *
     * @param authKey 输入密码的字节数据, 长度要求是 3
     * @param authType 密钥类型，范围 0~255
     * @return 0或负错误代码
     */
    public int HIDiCLASS_authenticate(byte[] authKey, int authType) {
        // The key must be 3 bytes and the type must fit in one byte. The key is formatted byte by
        // byte through byteArrayToString, and success requires a reply exactly equal to
        // RESPONSE_SUCCESS.
        if (authKey == null || authKey.length != HID_ICLASS_AUTH_KEY_DATA_LENGTH) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_authenticate]: invalid auth Key length");
            return -16202;
        }

        if (authType < BYTE_VALUE_MIN || authType > BYTE_VALUE_MAX) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_authenticate]: invalid keyType(0-255)");
            return -16219;
        }

        final String authKeyStr = byteArrayToString(authKey);
        final String command = String.format("", authKeyStr, authType);
        final String sectorData = sendCommand(command, 200);

        if (sectorData != null && sectorData.equals(RESPONSE_SUCCESS)) return 0;
        else return -1;
    }

    /**
     * @param blockNumber  Iclass卡块号，范围（0-255）
     * @param pucData      读块数据，长度为 8
     * @return 0或负错误代码
     */
    public int HIDiCLASS_readBlock(int blockNumber, byte[] pucData) {
        // Accepts blocks 0..255 and an 8-byte buffer. The reply must be 0001 plus 16 hex digits.
        // pucData is overwritten only on success, so a failure leaves it unchanged.
        if (blockNumber < BYTE_VALUE_MIN || blockNumber > BYTE_VALUE_MAX) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_readBlock]: invalid blockNum(0-255)");
            return -16205;
        }

        if (pucData == null || pucData.length != 8) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_readBlock]: invalid read data length");
            return -16203;
        }

        final String command = String.format("", blockNumber);
        final String dataStr = sendCommand(command, 100);

        if (dataStr != null && dataStr.startsWith(RESPONSE_SUCCESS_HEAD)) {
            final String buff = dataStr.replace("\r", "");
            //Drop the response status and get the sector data,
            final String body = buff.substring(RESPONSE_SUCCESS_HEAD.length());
            final byte[] bytes = hexToByteArray(body);
            if (bytes != null && bytes.length == 8) {
                System.arraycopy(bytes, 0, pucData, 0, bytes.length);
                return 0;
            }
        }
        return -1;
    }

    /**
     * 单次写入的数据大小为8个byte
     *
     * @param startBlockNumber Block块号，范围（0-255）
     * @param writeData      要写入的数据
     * @return  0成功，-1失败，其他为负错误代码
     */
    public int HIDiCLASS_writeBlock(byte[] writeData, int startBlockNumber) {
        // Writes exactly 8 bytes to one block. Callers with longer data go through
        // HIDiCLASS_writeBlock_1page, which slices and pads the data.
        if (startBlockNumber < BYTE_VALUE_MIN || startBlockNumber > BYTE_VALUE_MAX) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_writeBlock]: invalid blockNum(0-255)");
            return -16205;
        }

        if (writeData == null || writeData.length != 8) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_writeBlock]: invalid data length");
            return -16204;
        }
        final String data = RFIDUtils.bytes2HexString(writeData);
        final String command = String.format("", startBlockNumber, data);
        final String dataStr = sendCommand(command, 100);
        if (dataStr != null && dataStr.equals(RESPONSE_SUCCESS)) return 0;
        else return -1;
    }

    /**
     * @param writeData        要写入的数据
     * @param authKey          验证密码
     * @param startBlockNumber 验证使用的密钥类型
     * @param cardType         写入的卡类型
     * @return 0或负错误代码
     */
    public int HIDiCLASS_writeData(byte[] writeData, byte[] authKey, int startBlockNumber, int cardType) {
        // Picks the layout by cardType 1..6, and each writer checks the total length against that
        // layout's capacity. startBlockNumber is forwarded to each writer and ends up as the
        // authType of HIDiCLASS_authenticate.
        if (writeData == null || writeData.length < 1) return -16204;

        int writeStatus;
        switch (cardType) {
            case 1: // 2K/2
                writeStatus = HIDiCLASS_writeBlock_2K2(writeData, authKey, startBlockNumber);
                break;
            case 2: // 16K/16
                writeStatus = HIDiCLASS_writeBlock_16K16(writeData, authKey, startBlockNumber);
                break;
            case 3: // 16K/2
                writeStatus = HIDiCLASS_writeBlock_16K2(writeData, authKey, startBlockNumber);
                break;
            case 4: // 32K 16K/16 + 16K/1
                writeStatus = HIDiCLASS_writeBlock_32K_16K16_16K1(writeData, authKey, startBlockNumber);
                break;
            case 5: // 32K 16K/2 + 16K/1
                writeStatus = HIDiCLASS_writeBlock_32K_16K2_16K1(writeData, authKey, startBlockNumber);
                break;
            case 6: // 32K N + 16K/1
                writeStatus = HIDiCLASS_writeBlock_32K_UN_16K1(writeData, authKey, startBlockNumber);
                break;
            default:
				if (isDebug) Log.e(TAG, "[HIDiCLASS_writeBlock]: unsupported HID iCLASS type");
                writeStatus = -16217;
                break;
        }
        return writeStatus;
    }

    /**
     * @param outputData       读块数据
     * @param authKey          读块密码
     * @param startBlockNumber 验证使用的密钥类型
     * @param cardType         卡类型
     * @param outLength        有效数据长度
     * @return 0或负错误代码
     */
    public int HIDiCLASS_readData(byte[] outputData, byte[] authKey, int startBlockNumber, int cardType, int[] outLength) {
        // Same dispatch as HIDiCLASS_writeData. outputData.length is the number of bytes to read,
        // and outLength[0] receives how many were collected.
        if (outputData == null || outputData.length < 1) return -16203;

        if (outLength == null || outLength.length < 1) return -16218;

        int readStatus;
        switch (cardType) {
            case 1: // 2K/2
                readStatus = HIDiCLASS_readBlock_2K2(outputData, authKey, startBlockNumber, outLength);
                break;
            case 2: // 16K/16
                readStatus = HIDiCLASS_readBlock_16K16(outputData, authKey, startBlockNumber, outLength);
                break;
            case 3: // 16K/2
                readStatus = HIDiCLASS_readBlock_16K2(outputData, authKey, startBlockNumber, outLength);
                break;
            case 4: // 32K 16K/16 + 16K/1
                readStatus = HIDiCLASS_readBlock_32K_16K16_16K1(outputData, authKey, startBlockNumber, outLength);
                break;
            case 5: // 32K 16K/2 + 16K/1
                readStatus = HIDiCLASS_readBlock_32K_16K2_16K1(outputData, authKey, startBlockNumber, outLength);
                break;
            case 6: // 32K N + 16K/1
                readStatus = HIDiCLASS_readBlock_32K_UN_16K1(outputData, authKey, startBlockNumber, outLength);
                break;
            default:
				if (isDebug) Log.e(TAG, "[HIDiCLASS_readBlock]: unsupported HID iCLASS type");
                readStatus = -16217;
                break;
        }
        return readStatus;
    }

    /**
     * 获取当前卡类型
     *
     * @param pucData 输出卡类型，长度不小于1，取值 0~6，超出范围时为 0
     * @return 0或负错误代码
     */
    public int HIDiCLASS_getCardType(byte[] pucData) {
        if (pucData == null || pucData.length < 1) {
			if (isDebug) Log.e(TAG, "[HIDiCLASS_getCardType]: invalid card type data length");
            return -16216;
        }

        final String command = CMD_ICLASS_GET_TYPE;
        final String cardType = sendCommand(command, 200);

        // The reply must start with 00 and have at least 6 characters; characters 4 and 5 hold the
        // type in hex. 05 gives 5, while 80 makes Byte.parseByte throw because 128 does not fit in
        // a byte, leaving 0. Parsed values 07..7F are also forced to 0.
        if (cardType != null && cardType.startsWith("00") && cardType.length() >= 6) {
            // 取第 4~6 位字符
            final String typeByte = cardType.substring(4, 6);
            byte type = 0x00;
            try {
                type = Byte.parseByte(typeByte, 16);
            } catch (Exception ignored) {
            }
            if (type < 0x00 || type > 0x06) type = 0x00;
            pucData[0] = (type);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Every page change on a multi-page card goes through here: select the book and page, then
     * authenticate. It returns the first nonzero status, so authentication is skipped when the
     * select fails.
     */
    private int HIDiCLASS_selectAndAuth(int bookNum, int pageNum, byte[] authKey, int authType) {
        int status = HIDiCLASS_selectPage(bookNum, pageNum);
        if (status == 0) {
            if (isDebug) Log.d(TAG, "[HIDiCLASS_selectAndAuth]: selectPage success");
        } else {
            if (isDebug) Log.d(TAG, "[HIDiCLASS_selectAndAuth]: selectPage failed");
            return status;
        }

        status = HIDiCLASS_authenticate(authKey, authType);
        if (status == 0) {
            if (isDebug) Log.d(TAG, "[HIDiCLASS_selectAndAuth]: authenticate success");
        } else {
            if (isDebug) Log.d(TAG, "[HIDiCLASS_selectAndAuth]: authenticate failed");
        }
        return status;
    }

    /**
     * 写单个页，调用前需验证页和密码
     *
     * @param writeData   要写入的数据
     * @param startBlock  起始Block块号
     * @param maxBlock    最大Block块号
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_1page(byte[] writeData, int startBlock, int maxBlock) {
        // Assumes the page is already selected and authenticated. Writes 8-byte slices to
        // consecutive blocks from startBlock up to maxBlock, and pads a partial last slice with
        // zeros. For 20 bytes from block 19, blocks 19 and 20 get full slices, and block 21 gets 4
        // data bytes plus 4 zeros.
        final int dataLen = writeData.length;
        final byte[] data = Arrays.copyOf(writeData, dataLen);
        int writeStatus = -1;

        final int lastLen = dataLen % 8;
        int writeOffset = 0x00;
        final byte[] sliceData = new byte[8];

        final int totalLen = dataLen - lastLen;
        while (writeOffset < totalLen) {
            // Checked before each write, so data that does not fit returns -16204 after the blocks
            // that did fit were already written.
            if (startBlock > maxBlock) {
				if (isDebug)
					Log.v(TAG, "[HIDiCLASS_writeBlock_1page]: block num out of bounds, block num=" + startBlock + ", max=" + maxBlock);
                return -16204;
            }

            System.arraycopy(data, writeOffset, sliceData, 0, 8);
            writeStatus = HIDiCLASS_writeBlock(sliceData, startBlock);
            if (writeStatus == 0) {
				if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock_1page]: write block success, blockNum=" + startBlock);
            } else {
				if (isDebug) Log.w(TAG, "[HIDiCLASS_writeBlock_1page]: write block failed, blockNum=" + startBlock + ", stop writing data.");
                break;
            }

            startBlock++;
            writeOffset = writeOffset + 8;
            SystemClock.sleep(2L);
        }

        if (writeStatus != 0) {
            return writeStatus;
        }

        // The padded tail needs one more block. If startBlock has already passed maxBlock, the
        // tail is refused with the same code.
        if (lastLen > 0 && startBlock > maxBlock) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock_1page]: block num out of bounds, block num=" + startBlock + ", max=" + maxBlock);
            return -16204;
        }

        // write the data left
        if (lastLen > 0) {
            final byte[] left = new byte[8];
            System.arraycopy(data, writeOffset, left, 0, lastLen);
            writeStatus = HIDiCLASS_writeBlock(left, startBlock);
            if (writeStatus == 0) {
				if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock_1page]: write block success, blockNum=" + startBlock + ", last len=" + lastLen);
            } else {
				if (isDebug) Log.w(TAG, "[HIDiCLASS_writeBlock_1page]: write block failed, blockNum=" + startBlock + ", last len=" + lastLen);
            }
        }
        return writeStatus;
    }

    /**
     * 写2K/2类型数据
     *
     * @param writeData        要写入的数据
     * @param authKey          写入使用的密码
     * @param startBlockNumber 验证使用的密钥类型
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_2K2(byte[] writeData, byte[] authKey, int startBlockNumber) {
        // Authenticates without selecting a page, so it works on whichever page is currently
        // selected. HIDiCLASS_writeBlock_16K16 calls it right after selecting book 0 page 0.
        final int verifyStatus = HIDiCLASS_authenticate(authKey, startBlockNumber);
        int writeStatus;
        if (verifyStatus == 0) {
			if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (2K/2) authenticate success");
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (2K/2) start");

            final int writeLen = writeData.length;
            // Capacity is 104 bytes: blocks 19 to 31 are 13 blocks of 8.
            if (writeLen > MAX_SIZE_2K_2) {
				if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (2K/2) invalid write length");
                return -16204;
            }

            final byte[] data = Arrays.copyOf(writeData, writeLen);
            writeStatus = HIDiCLASS_writeBlock_1page(data, 19, 31);
			if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (2K/2) finish, ret=" + writeStatus);

        } else {
			if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (2K/2) authenticate failed");
            writeStatus = verifyStatus;
        }
        return writeStatus;
    }

    /**
     * 写16K/2类型数据
     *
     * @param writeData        要写入的数据
     * @param authKey          写入使用的密码
     * @param startBlockNumber 验证使用的密钥类型
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_16K2(byte[] writeData, byte[] authKey, int startBlockNumber) {
		if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/2) start");

        final int writeLen = writeData.length;
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/2) write len=" + writeLen);
        // Selects book 0 page 0 and authenticates before the length check, so an oversized buffer
        // still costs a select and an authentication.
        int writeStatus = HIDiCLASS_selectAndAuth(0, 0, authKey, startBlockNumber);
        if (writeStatus != 0) return writeStatus;

        // Capacity is 1896 bytes: blocks 19 to 255 are 237 blocks of 8.
        if (writeLen > MAX_SIZE_16K_2) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/2) invalid write length");
            return -16204;
        }

        final byte[] data = Arrays.copyOf(writeData, writeLen);
        writeStatus = HIDiCLASS_writeBlock_1page(data, 19, 0xFF);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/2) finish, ret=" + writeStatus);
        return writeStatus;
    }

    /**
     * 写16K/16类型数据
     *
     * @param writeData        要写入的数据
     * @param authKey          写入使用的密码
     * @param startBlockNumber 验证使用的密钥类型
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_16K16(byte[] writeData, byte[] authKey, int startBlockNumber) {
		if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) start");

        final int writeLen = writeData.length;
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) write len=" + writeLen);

        // Capacity is 1560 bytes: 104 on page 0 plus 7 pages of 208, where 208 bytes are blocks 6
        // to 31, 26 blocks of 8.
        if (writeLen > MAX_SIZE_16K_16) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) invalid read length");
            return -16204;
        }

        final byte[] data = Arrays.copyOf(writeData, writeLen);
        // Book 0 page 0 is selected and authenticated here, and HIDiCLASS_writeBlock_2K2
        // authenticates once more before writing page 0.
        int writeStatus = HIDiCLASS_selectAndAuth(0, 0, authKey, startBlockNumber);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) start page0");
        if (writeStatus == 0) {
            int page0Len = writeLen;
            // Page 0 takes at most the first 104 bytes. The rest is spread over pages 1 and up.
            if (writeLen > MAX_SIZE_2K_2) {
                page0Len = MAX_SIZE_2K_2;
            }

            final byte[] page0Data = new byte[page0Len];
            System.arraycopy(data, 0, page0Data, 0, page0Len);
            writeStatus = HIDiCLASS_writeBlock_2K2(page0Data, authKey, startBlockNumber);
			if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish page0");
        }

        // Data that fits on page 0 is finished here, returning the status from the select or from
        // the page-0 write.
        if (writeLen <= MAX_SIZE_2K_2) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish");
            return writeStatus;
        }
        if (writeStatus != 0) return writeStatus;

        // 减去 page0 已写入的 2K/2 数据后的剩余长度
        int offset = writeLen - MAX_SIZE_2K_2;
        // For 500 bytes: offset = 396, pageCount = 1 and leftLen = 188. Page 1 gets bytes
        // 104..311, and page 2 gets bytes 312..499 in blocks 6 to 29, with the last block padded.
        final int leftLen = offset % 208;
        // 完整page总数
        final int pageCount = offset / 208;
        int pageNum = 1;
        final byte[] pageData = new byte[208];

        for (; pageNum <= pageCount; pageNum++) {
            // Each page is selected and authenticated again before its 208 bytes are written to
            // blocks 6 to 31.
            writeStatus = HIDiCLASS_selectAndAuth(0, pageNum, authKey, startBlockNumber);
            if (writeStatus != 0) return writeStatus;

            System.arraycopy(writeData, (104 + (pageNum - 1) * 208), pageData, 0, 208);
            writeStatus = HIDiCLASS_writeBlock_1page(pageData, 6, 31);
			if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish part data, page num=" + pageNum + "" + writeStatus);
            if (writeStatus != 0) return writeStatus;
            SystemClock.sleep(1L);
        }

        if (leftLen > 0 && pageNum > pageCount + 1) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) page num out of bounds, page num=" + pageNum + ", max=" + (pageCount + 1));
            return -16204;
        }

        if (leftLen > 0) {
			if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) start last data");
            // The remainder goes on the page after the last full one. After the loop pageNum
            // equals pageCount + 1, so the source index also points just past the full pages.
            writeStatus = HIDiCLASS_selectAndAuth(0, pageCount + 1, authKey, startBlockNumber);
            if (writeStatus == 0) {
                final byte[] writeBlockData = new byte[leftLen];
                System.arraycopy(data, (104 + (pageNum - 1) * 208), writeBlockData, 0, leftLen);
                writeStatus = HIDiCLASS_writeBlock_1page(writeBlockData, 6, 31);
				if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish last data, ret=" + writeStatus);
            }
        }
		if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (16K/16) finish");
        return writeStatus;
    }

    /**
     * 写32K images(16K/16, 16K/1)卡类型数据
     *
     * @param writeData        要写入的数据
     * @param authKey          写入使用的密码
     * @param startBlockNumber 验证使用的密钥类型
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_32K_16K16_16K1(byte[] writeData, byte[] authKey, int startBlockNumber) {
		if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) start 32K book0 16K/16, book 16K/1");

        final int writeLen = writeData.length;
        // Capacity is 1560 + 2000 = 3560 bytes, where 2000 is book 1's blocks 6 to 255, 250 blocks
        // of 8.
        if (writeLen > MAX_SIZE_16K_16 + MAX_SIZE_16K_1) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) invalid write length");
            return -16204;
        }

        final byte[] data = Arrays.copyOf(writeData, writeLen);
        // write book0(16k/16)
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) start book0");
        // Book 0 gets the first min(length, 1560) bytes through the full 16K/16 writer, including
        // its page-by-page selection.
        final byte[] book0Data = Arrays.copyOf(data, Math.min(writeLen, MAX_SIZE_16K_16));
        int writeStatus = HIDiCLASS_writeBlock_16K16(book0Data, authKey, startBlockNumber);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish book0, ret=" + writeStatus);

        if (writeLen <= MAX_SIZE_16K_16) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish");
            return writeStatus;
        }
        if (writeStatus != 0) return writeStatus;

        // write book1(16k/1)
        writeStatus = HIDiCLASS_selectAndAuth(1, 0, authKey, startBlockNumber);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) start book1");
        if (writeStatus == 0) {
            final byte[] book1Data = Arrays.copyOfRange(data, MAX_SIZE_16K_16, writeLen);
            writeStatus = HIDiCLASS_writeBlock_1page(book1Data, 6, 0xFF);
			if (isDebug) {
				Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish book1, ret=" + writeStatus);
				Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish");
			}
        }
        return writeStatus;
    }

    /**
     * 写32K images(16K/2, 16K/1)数据
     *
     * @param writeData        要写入的数据
     * @param authKey          写入使用的密码
     * @param startBlockNumber 验证使用的密钥类型
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_32K_16K2_16K1(byte[] writeData, byte[] authKey, int startBlockNumber) {
        final int writeLen = writeData.length;
        // Capacity is 1896 + 2000 = 3896 bytes. Book 0 uses the 16K/2 writer for its first 1896
        // bytes, and book 1 page 0 takes the rest from block 6.
        if (writeLen > MAX_SIZE_16K_2 + MAX_SIZE_16K_1) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) invalid write length");
            return -16204;
        }

        final byte[] data = Arrays.copyOf(writeData, writeLen);
        // write book0(16k/2)
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) start book0");
        final byte[] book0Data = Arrays.copyOf(data, Math.min(writeLen, MAX_SIZE_16K_2));
        int writeStatus = HIDiCLASS_writeBlock_16K2(book0Data, authKey, startBlockNumber);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) finish book0, ret=" + writeStatus);

        if (writeLen <= MAX_SIZE_16K_2) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish 32K book0 16K/16, book 16K/1");
            return writeStatus;
        }
        if (writeStatus != 0) return writeStatus;

        // write book1(16k/1)
        writeStatus = HIDiCLASS_selectAndAuth(1, 0, authKey,
                startBlockNumber);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) start book1");
        if (writeStatus == 0) {
            final byte[] book1Data = Arrays.copyOfRange(data, MAX_SIZE_16K_2, writeLen);
            writeStatus = HIDiCLASS_writeBlock_1page(book1Data, 6, 0xFF);
			if (isDebug) {
				Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/2_16K/1) finish book1, ret=" + writeStatus);
				Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K 16K/16_16K/1) finish 32K book0 16K/16, book 16K/1");
			}
        }
        return writeStatus;
    }

    /**
     * 写32K (N, 16K/1)数据
     *
     * @param writeData        要写入的数据
     * @param authKey          写入使用的密码
     * @param startBlockNumber 验证使用的密钥类型
     * @return  0或负错误代码
     */
    private int HIDiCLASS_writeBlock_32K_UN_16K1(byte[] writeData, byte[] authKey, int startBlockNumber) {

        final int writeLen = writeData.length;
        // Only book 1 is used, so the limit is its 2000 bytes, written from block 6 up to block
        // 255.
        if (writeLen > MAX_SIZE_16K_1) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) invalid write length");
            return -16204;
        }

        final byte[] data = Arrays.copyOf(writeData, writeLen);
        int writeStatus = HIDiCLASS_selectAndAuth(1, 0, authKey, startBlockNumber);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) start book1");
        if (writeStatus == 0) {
            final byte[] book1Data = Arrays.copyOf(data, writeLen);
            writeStatus = HIDiCLASS_writeBlock_1page(book1Data, 6, 0xFF);
			if (isDebug) {
				Log.d(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) finish book1, ret=" + writeStatus);
				Log.v(TAG, "[HIDiCLASS_writeBlock]: (32K N_16K/1) finish 32K book0 16K/16, book 16K/1");
			}
        }
        return writeStatus;
    }

    /**
     * 读取单个page的内容
     *
     * @param outputData 输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param startBlock 要读块的起始块号，范围[0,0xFF]
     * @param maxBlock 最大可读的块号
     * @param outLength 实际读出的数据长度
     * @return 0或负错误代码
     */
    private int HIDiCLASS_readBlock_1page(byte[] outputData, int startBlock, int maxBlock, int[] outLength) {
        // Reads consecutive 8-byte blocks from startBlock into tempDataStream and copies them to
        // outputData, which is zero-filled first. A partial last block adds only its first lastLen
        // bytes. For 20 bytes from block 19, it reads blocks 19, 20 and 21 and keeps 4 bytes of
        // block 21. The page must already be selected and authenticated.
        if (outputData == null || outputData.length < 1) return -16203;

        if (tempDataStream != null) tempDataStream.reset();
        Arrays.fill(outputData, (byte) 0x00);

        final int blockByteLength = 8;
        final int dataLen = outputData.length;
        final int lastLen = dataLen % blockByteLength;
        int readStatus = -1;

        int readOffset = 0x00;
        final byte[] readBuff = new byte[blockByteLength];

        final int totalLen = dataLen - lastLen;
        while (readOffset < totalLen) {
            // A request that runs past maxBlock fails with -16203 after the earlier blocks were
            // read. Those bytes stay in tempDataStream until the next reset.
            if (startBlock > maxBlock) {
				if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock_1page]: block num out of bounds, block num=" + startBlock + ", max=" + maxBlock);
                return -16203;
            }
            readStatus = HIDiCLASS_readBlock(startBlock, readBuff);
            if (readStatus == 0) {
				if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock_1page]: read block success, blockNum=" + startBlock);
                if (tempDataStream != null) {
                    try {
                        tempDataStream.write(readBuff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
				if (isDebug) Log.w(TAG, "[HIDiCLASS_readBlock_1page]: read block failed, blockNum=" + startBlock);
                return readStatus;
            }
            startBlock++;
            readOffset = readOffset + blockByteLength;
            SystemClock.sleep(1L);
        }

        if (lastLen > 0 && startBlock > maxBlock) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock_1page]: block num out of bounds, block num=" + startBlock + ", max=" + maxBlock);
            return -16203;
        }

        if (lastLen > 0) {
            final byte[] finalBuff = new byte[blockByteLength];
            readStatus = HIDiCLASS_readBlock(startBlock, finalBuff);
            if (readStatus == 0) {
				if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock_1page]: read block success, blockNum=" + startBlock + ", last len=" + lastLen);
                if (tempDataStream != null) {
                    tempDataStream.write(finalBuff, 0, lastLen);
                }
            } else {
				if (isDebug) Log.w(TAG, "[HIDiCLASS_readBlock_1page]: read block failed, blockNum=" + startBlock + ", last len=" + lastLen);
            }
        }

        // outLength[0] is set only here. When tempDataStream is null after close(), the block
        // status is returned and outputData stays zero-filled.
        if (readStatus == 0 && tempDataStream != null && tempDataStream.size() > 0) {
            final byte[] total_data = tempDataStream.toByteArray();
            System.arraycopy(total_data, 0, outputData, 0, total_data.length);
            outLength[0] = (tempDataStream.size());
            tempDataStream.reset();
            return 0;
        } else {
            return readStatus;
        }
    }

    /**
     * 读取2K/2类型数据
     *
     * @param outputData       输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param authKey          用于验证的Key
     * @param startBlockNumber 验证使用的密钥类型
     * @param outLength        实际读出的数据长度
     * @return  0或负错误代码
     */
    private int HIDiCLASS_readBlock_2K2(byte[] outputData, byte[] authKey, int startBlockNumber, int[] outLength) {
        if (outputData == null || outputData.length < 1) {
            return -16203;
        }

        int readStatus;
        final int verifyCode = HIDiCLASS_authenticate(authKey, startBlockNumber);
        if (verifyCode == 0) {
			if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (2K/2) authenticate success");
        } else {
			if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (2K/2) authenticate failed");
        }

        if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (2K/2) start");
        // Block 0x13 is block 19, the first data block used by the 2K/2 writer, and the read stops
        // at 0x1F, block 31.
        final int blockNum = 0x13;
        if (outputData.length > MAX_SIZE_2K_2) {
            if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (2K/2) invalid read length");
            return -16203;
        }

        readStatus = HIDiCLASS_readBlock_1page(outputData, blockNum, 0x1F, outLength);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (2K/2) finish, ret=" + readStatus);
        return readStatus;
    }

    /**
     * 读取16K/2类型数据
     *
     * @param outputData       输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param authKey          用于验证的Key
     * @param startBlockNumber 验证使用的密钥类型
     * @param outLength        实际读出的数据长度
     * @return  0或负错误代码
     */
    private int HIDiCLASS_readBlock_16K2(byte[] outputData, byte[] authKey, int startBlockNumber, int[] outLength) {
        if (outputData == null || outputData.length < 1) {
            return -16203;
        }

        if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/2) start");
        final int blockNum = 0x13;
        int ret = HIDiCLASS_selectAndAuth(0, 0, authKey, startBlockNumber);
        if (ret != 0) return ret;

        final int readLen = outputData.length;
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/2) read len=" + readLen);

        if (readLen > MAX_SIZE_16K_2) {
            if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/2) invalid read length");
            return -16203;
        }

        // Reads up to 1896 bytes from block 19 through block 255 on the page selected above.
        ret = HIDiCLASS_readBlock_1page(outputData, blockNum, 0xFF, outLength);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/2) finish, ret=" + ret);
        return ret;
    }

    /**
     * 读取16K/16类型数据
     *
     * @param outputData       输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param authKey          用于验证的Key
     * @param startBlockNumber 验证使用的密钥类型
     * @param outLength        实际读出的数据长度
     * @return  0或负错误代码
     */
    private int HIDiCLASS_readBlock_16K16(byte[] outputData, byte[] authKey, int startBlockNumber, int[] outLength) {
        if (outputData == null || outputData.length < 1) {
            return -16203;
        }

        if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) start");
        final int readLen = outputData.length;
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) read len=" + readLen);

        if (readLen > MAX_SIZE_16K_16) {
            if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) invalid read length");
            return -16203;
        }

        // Reads page 0 through HIDiCLASS_readBlock_2K2, which authenticates again, then reads
        // pages 1 and up in 208-byte steps. All of it is gathered in readDataStream.
        int ret = HIDiCLASS_selectAndAuth(0, 0, authKey, startBlockNumber);
        if (ret != 0) return ret;

		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) start page0");
        int readPage0Len = readLen;
        if (readLen > MAX_SIZE_2K_2) {
            readPage0Len = MAX_SIZE_2K_2;
        }

        // 2K/2 part
        final byte[] outBuffer = new byte[readPage0Len];
        ret = HIDiCLASS_readBlock_2K2(outBuffer, authKey, startBlockNumber, outLength);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish page0, ret=" + ret);

        // Reads of at most 104 bytes end after page 0. On success, outLength was already set by
        // the page-0 read.
        if (readLen <= MAX_SIZE_2K_2) {
            // Read 2k/2
            if (ret == 0) {
                System.arraycopy(outBuffer, 0, outputData, 0, readPage0Len);
                if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish");
            }
            return ret;
        }
        if (ret != 0) return ret;

        // readDataStream collects page 0 and the later pages, because each page read goes through
        // HIDiCLASS_readBlock_1page, which resets tempDataStream.
        if (readDataStream != null) readDataStream.reset();

        if (ret == 0) {
            if (readDataStream != null) {
                try {
                    readDataStream.write(outBuffer);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Same split as the writer: for 500 bytes, page 1 yields 208 bytes and page 2 the last
        // 188.
        final int leftLen = (readLen - MAX_SIZE_2K_2) % 208;
        final int pageCount = (readLen - MAX_SIZE_2K_2) / 208;
        int pageNum = 1;
        final byte[] pageData = new byte[208];
        final int[] outLen = new int[1];
        for (; pageNum <= pageCount; pageNum++) {
            ret = HIDiCLASS_selectAndAuth(0, pageNum, authKey, startBlockNumber);
            if (ret == 0) {
                ret = HIDiCLASS_readBlock_1page(pageData, 6, 0x1F,
                        outLen);
				if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) page num=" + pageNum + "" + ret);
                if (ret == 0) {
                    if (readDataStream != null) {
                        try {
                            readDataStream.write(pageData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) select and auth book0, page" + pageNum + ", failed");
            }
            if (ret != 0) return ret;
            SystemClock.sleep(1L);
        }

        if (leftLen > 0 && pageNum > pageCount + 1) {
			if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) page num out of bounds, page num=" + pageNum + ", max=" + (pageCount + 1));
            return -16203;
        }

        // 读最后不满208字节的数据
        if (leftLen > 0) {
			if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) start last data");
            ret = HIDiCLASS_selectAndAuth(0, pageCount + 1, authKey, startBlockNumber);
            if (ret == 0) {
                final byte[] writeBlockData = new byte[leftLen];
                ret = HIDiCLASS_readBlock_1page(writeBlockData, 6, 0x1F, outLen);
				if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish last data, ret=" + ret);
                if (ret == 0) {
                    if (readDataStream != null) {
                        try {
                            readDataStream.write(writeBlockData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
				Log.d(TAG, "[HIDiCLASS_readBlock]: (16K/16) select and auth book0, page" + (pageCount + 1) + ", failed");
            }
        }
		if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (16K/16) finish");

        // The combined bytes replace outputData from index 0, and outLength[0] becomes their
        // total, overwriting the page-0 count.
        if (ret == 0 && readDataStream != null && readDataStream.size() > 0) {
            final byte[] total_data = readDataStream.toByteArray();
            System.arraycopy(total_data, 0, outputData, 0, total_data.length);
            outLength[0] = (readDataStream.size());
            readDataStream.reset();
            ret = 0;
        }

        return ret;
    }

    /**
     * 读取32K images(16K/16, 16K/1)卡类型数据
     *
     * @param outputData       输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param authKey          用于验证的Key
     * @param startBlockNumber 验证使用的密钥类型
     * @param outLength        实际读出的数据长度
     * @return  0或负错误代码
     */
    private int HIDiCLASS_readBlock_32K_16K16_16K1(byte[] outputData, byte[] authKey, int startBlockNumber, int[] outLength) {
        if (outputData == null || outputData.length < 1) {
            return -16203;
        }

        if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) start 32K book0 16K/16, book 16K/1");
        int ret;
        final int readLen = outputData.length;

        if (readLen > MAX_SIZE_16K_16 + MAX_SIZE_16K_1) {
            if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) invalid read length");
            return -16203;
        }

        if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) start book0");
        // book num 0
        final byte[] book0Data = new byte[Math.min(readLen, MAX_SIZE_16K_16)];
        int[] outLen = new int[1];
        ret = HIDiCLASS_readBlock_16K16(book0Data, authKey, startBlockNumber, outLen);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) finish book0, ret=" + ret);

        if (readLen <= MAX_SIZE_16K_16) {
            if (ret == 0) {
                System.arraycopy(book0Data, 0, outputData, 0, book0Data.length);
                if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) finish");
            }
            return ret;
        }
        if (ret != 0) return ret;

        // book num 1
        if (readDataStream != null) readDataStream.reset();
        if (ret == 0) {
            if (readDataStream != null) {
                try {
                    readDataStream.write(book0Data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        ret = HIDiCLASS_selectAndAuth(1, 0, authKey, startBlockNumber);
        if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/16_16K/1) start book1");
        if (ret == 0) {
            // Book 1 page 0 supplies the bytes past 1560, read from block 6. For 2000 requested
            // bytes, that is 440 bytes from blocks 6 to 60.
            final byte[] readBlockData = new byte[readLen - MAX_SIZE_16K_16];
            ret = HIDiCLASS_readBlock_1page(readBlockData, 6, 0xFF, outLen);
            if (ret == 0) {
                if (readDataStream != null) {
                    try {
                        readDataStream.write(readBlockData);
                    }
                    catch (IOException e) {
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
            final byte[] total_data = readDataStream.toByteArray();
            System.arraycopy(total_data, 0, outputData, 0, total_data.length);
            outLength[0] = (readDataStream.size());
            readDataStream.reset();
            return 0;
        } else {
            return ret;
        }
    }

    /**
     * 读取32K images(16K/2, 16K/1)卡类型数据
     *
     * @param outputData       输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param authKey          用于验证的Key
     * @param startBlockNumber 验证使用的密钥类型
     * @param outLength        实际读出的数据长度
     * @return  0或负错误代码
     */
    private int HIDiCLASS_readBlock_32K_16K2_16K1(byte[] outputData, byte[] authKey, int startBlockNumber, int[] outLength) {
        if (outputData == null || outputData.length < 1) {
            return -16203;
        }

        if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) start 32K book0 16K/2, book 16K/1");
        int ret;
        final int readLen = outputData.length;

        if (readLen > MAX_SIZE_16K_2 + MAX_SIZE_16K_1) {
            if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) invalid read length");
            return -16203;
        }

        if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) start book0");
        // book num 0
        final byte[] book0Data = new byte[Math.min(readLen, MAX_SIZE_16K_2)];
        int[] outLen = new int[1];
        ret = HIDiCLASS_readBlock_16K2(book0Data, authKey, startBlockNumber, outLen);
		if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) finish book0, ret=" + ret);

        if (readLen <= MAX_SIZE_16K_2) {
            if (ret == 0) {
                System.arraycopy(book0Data, 0, outputData, 0, book0Data.length);
                if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) finish");
            }
            return ret;
        }
        if (ret != 0) return ret;

        // book num 1
        if (readDataStream != null) readDataStream.reset();
        if (ret == 0) {
            if (readDataStream != null) {
                try {
                    readDataStream.write(book0Data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        ret = HIDiCLASS_selectAndAuth(1, 0, authKey, startBlockNumber);
        if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K 16K/2_16K/1) start book1");
        if (ret == 0) {
            // Book 1 page 0 supplies the bytes past 1896, read from block 6.
            final byte[] readBlockData = new byte[readLen - MAX_SIZE_16K_2];
            ret = HIDiCLASS_readBlock_1page(readBlockData, 6, 0xFF, outLen);
            if (ret == 0) {
                if (readDataStream != null) {
                    try {
                        readDataStream.write(readBlockData);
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
            final byte[] total_data = readDataStream.toByteArray();
            System.arraycopy(total_data, 0, outputData, 0, total_data.length);
            outLength[0] = (readDataStream.size());
            readDataStream.reset();
            return 0;
        }
        return ret;
    }

    /**
     * 读取32K (N, 16K/1)数据
     *
     * @param outputData       输出Buffer，存储输入数据，该数组为主机分配好的内存空间
     * @param authKey          用于验证的Key
     * @param startBlockNumber 验证使用的密钥类型
     * @param outLength        实际读出的数据长度
     * @return  0或负错误代码
     */
    private int HIDiCLASS_readBlock_32K_UN_16K1(byte[] outputData, byte[] authKey, int startBlockNumber, int[] outLength) {
        if (outputData == null || outputData.length < 1) {
            return -16203;
        }

        if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) start 32K book 16K/1");
        int ret;
        final int readLen = outputData.length;

        if (readLen > MAX_SIZE_16K_1) {
            if (isDebug) Log.v(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) invalid read length");
            return -16203;
        }

        final int[] outLen = new int[1];
        if (readDataStream != null) readDataStream.reset();
        // Only book 1 page 0 is read, from block 6, for up to 2000 bytes.
        ret = HIDiCLASS_selectAndAuth(1, 0, authKey, startBlockNumber);
        if (isDebug) Log.d(TAG, "[HIDiCLASS_readBlock]: (32K N_16K/1) start book1");
        if (ret == 0) {
            final byte[] readBlockData = new byte[readLen];
            ret = HIDiCLASS_readBlock_1page(readBlockData, 6, 0xFF, outLen);
            if (ret == 0) {
                if (readDataStream != null) {
                    try {
                        readDataStream.write(readBlockData);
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

        if (readDataStream != null && readDataStream.size() > 0) {
            final byte[] total_data = readDataStream.toByteArray();
            System.arraycopy(total_data, 0, outputData, 0, total_data.length);
            outLength[0] = (readDataStream.size());
            readDataStream.reset();
            ret = 0;
        }
        return ret;
    }

    /**
     * 不加密读取 FeliCa 卡数据
     *
     * @param felicaWithoutEncryptInfo 响应的数据以及返回值
     * @param block 命令参数
     * @param code 命令参数
     * @return 错误代码，0表示成功
     */
    public int FeliCa_ReadWithoutEncryption(FeliCaWithoutEncryptInfo felicaWithoutEncryptInfo, String block, String code) {
        // Writes the formatted request without the carriage return that sendCommand appends, waits
        // 100 ms, and reads through BaseReader.read with 1000 instead of readEx. The reply is
        // parsed by FeliCaParser and copied into the caller's object, and its status is returned.
        // -10000 marks a failed write and -10001 no reply.
        final String str = String.format("", block, code);
        boolean success = write(str.getBytes());
        if (!success) {
            return -10000;
        } else {
            sleep(100);
            final byte[] resp = read(1000);
            if (resp == null) {
                return -10001;
            } else {
                final FeliCaWithoutEncryptInfo info = FeliCaParser.parseData(resp);
                felicaWithoutEncryptInfo.copy(info);
                return info.status;
            }
        }
    }

    /**
     * 用于验证 Mifare 卡中的某一扇区
     * @param authKey 验证Key，长度为6byte
     * @param authType  验证类型
     * @param keyType 1byte
     * @return 成功返回0，失败返回 -1，其他为负错误代码
     */
    public synchronized int MifareClassic_login(byte[] authKey, int authType, int keyType) {
        // Synchronized like the two MIFARE Classic block methods, so these commands from different
        // threads do not interleave on this instance. The key must be 6 bytes, and success needs
        // an exact RESPONSE_SUCCESS reply.
        if (authKey.length != MIFARE_CLASSIC_AUTH_KEY_LENGTH) return -16302;

        final String pwd = byteArrayToString(authKey);

        final String command = "" + pwd + String.format("", authType, keyType);
        final String status = sendCommand(command);

        if (status != null && status.equals(RESPONSE_SUCCESS)) return 0;
        else return -1;
    }

    /**
     * 调用此方法前需要调用 MifareClassic_login 完成密码验证
     * @param blockNum 块号，范围 0~2
     * @param outBuffer  输出Buffer，存储输入数据，该数组为主机分配好的内存空间，长度 16
     * @return 成功返回 0
     */
    public synchronized int MifareClassic_readBlock(int blockNum, byte[] outBuffer) {
        // Only blocks 0 to 2 are accepted. The reply must be 0001 followed by 32 hex digits, which
        // decode to the 16 bytes copied into outBuffer.
        if (blockNum < 0x00 || blockNum > 0x02) {
			if (isDebug) Log.e(TAG, "[MifareClassic_readBlock]: invalid blockNum(0-2)");
            return -16303;
        }

        if (outBuffer == null || outBuffer.length != MIFARE_CLASSIC_RW_BLOCK_LENGTH) {
			if (isDebug) Log.e(TAG, "[MifareClassic_readBlock]: invalid read data length");
            return -16204;
        }

        final String command = String.format("", blockNum);
        final String sectorData = sendCommand(command, 100);

        if (sectorData != null && sectorData.startsWith(RESPONSE_SUCCESS_HEAD)) {
            final String body = sectorData.replace("\r", "");
            //Drop the response status and get the sector data,
            final String buff = body.substring(RESPONSE_SUCCESS_HEAD.length());
            final byte[] bytes = hexToByteArray(buff);
            if (bytes != null && bytes.length == MIFARE_CLASSIC_RW_BLOCK_LENGTH) {
                System.arraycopy(bytes, 0, outBuffer, 0, bytes.length);
                return 0;
            }
        }
        return -1;
    }

    /**
     * 向卡某个块写入16个字节的数据
     *
     * 调用此方法前需要调用 MifareClassic_login 完成密码验证
     * @param blockNumber 块号，范围 0~2
     * @param writeData 待写入的16字节数据，成功时被响应数据覆盖
     * @return 0或者负错误代码，成功写入0
     */
    public synchronized int MifareClassic_writeBlock(int blockNumber, byte[] writeData) {
        if (blockNumber < 0x00 || blockNumber > 0x02) {
			if (isDebug) Log.e(TAG, "[MifareClassic_writeBlock]: invalid blockNum(0-2)");
            return -16303;
        }

        if (writeData == null || writeData.length != MIFARE_CLASSIC_RW_BLOCK_LENGTH) {
			if (isDebug) Log.e(TAG, "[MifareClassic_writeBlock]: invalid write data length");
            return -16204;
        }
        // On success, the reader's 16-byte reply replaces the contents of writeData. Callers that
        // need their original data must keep a copy.
        final String blockData = RFIDUtils.bytes2HexString(writeData);
        final String command = String.format("", blockNumber, blockData);
        final String sectorData = sendCommand(command, 100);
        if (sectorData != null && sectorData.startsWith(RESPONSE_SUCCESS_HEAD)) {
            final String body = sectorData.replace("\r", "");
            //Drop the response status and get the sector data,
            final String buff = body.substring(RESPONSE_SUCCESS_HEAD.length());
            final byte[] resp = hexToByteArray(buff);
            if (resp != null && resp.length == MIFARE_CLASSIC_RW_BLOCK_LENGTH) {
                System.arraycopy(resp, 0, writeData, 0, resp.length);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Two hex digits make one byte, so 0A1B gives {0x0A, 0x1B}. Null or empty input gives null.
     * With an odd length, the last charAt goes past the end and throws.
     */
    private byte[] hexToByteArray(String hexString) {
        if (hexString == null || hexString.length() < 1) return null;
        final int len = hexString.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 0x02) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 0x10) << 0x04) + Character.digit(hexString.charAt(i + 1), 0x10));
        }
        return data;
    }

    /**
     * @param dataLen 数据类型的字节数，2 按 short 补齐，其余按 int 补齐
     * @param value 数据的值
     * @return 返回按字节格式化后的字符串
     */
    private String fillFormatStr(int dataLen, String value) {
        // Left-pads with zeros from the template: dataLen 2 pads to 4 characters, any other value
        // to 8. For 12c with dataLen 2, the result is 012c. A value already as long as the
        // template is returned unchanged.
        if (value == null) return null;
        String formatStr;
        switch (dataLen) {
            case 0x02:
                formatStr = FORMAT_SHORT;
                break;
            default:
                formatStr = FORMAT_INT;
                break;
        }
        final int needFillLen = formatStr.length() - value.length();
        if (needFillLen <= 0x00) return value;
        return formatStr.substring(0x00, needFillLen) + value;
    }

    /**
     * @param dataLen 数据类型对应的字节数
     * @param value 待格式化的值
     * @return 返回格式化后的小端十六进制字符串
     */
    private String convertLittleEndian(int dataLen, int value) {
        // Converts value to lowercase hex, pads it with fillFormatStr, then flips it with
        // RFIDUtils.flipHexStr and upper-cases the result. For 300, the text is 12c, then 012c,
        // before the flip.
        final String origin = Integer.toString(value, 0x10);
        return RFIDUtils.flipHexStr(fillFormatStr(dataLen, origin)).toUpperCase(Locale.ROOT);
    }

    /**
     * Parses the first auth characters of a bit string as a binary number. data must hold at least
     * auth characters, and a count above 63 can exceed the long range and make parseLong throw.
     */
    private long calcPac(int auth, String data) {
        if (isDebug) Log.i(TAG, "[HIDiCLASS_getPACBits]: raw bin = " + data + "," + data.length());
        final String buff = data.substring(0x00, auth);
        if (isDebug) Log.i(TAG, "[HIDiCLASS_getPACBits]: expect pac bin = " + buff);
        return Long.parseLong(buff, 2);
    }

    //转二进制
    private String hex2bin(String hexStr) {
        // Expands each hex digit to four bits, padding short binary strings with leading zeros, so
        // A3 becomes 10100011. A non-hex character makes Integer.parseInt throw.
        final StringBuilder builder = new StringBuilder();
        for (int i = 0x00; i < hexStr.length(); i++) {
            String num = Integer.toBinaryString(Integer.parseInt(hexStr.substring(i, i + 0x01), 0x10));
            if (num.length() < 0x04) {
                final int offset = 0x04 - num.length();
                for (int j = 0x00; j < offset; j++) {
                    builder.append("0");
                }
            }
            builder.append(num);
        }
        return builder.toString();
    }

    /**
     * <p>
     *     long类型转换为byte[], 长度固定8
     * </p>
     * @param value long类型
     * @return 返回byte[]
     */
    private byte[] longToBytes(long value) {
        // Big-endian: the lowest byte lands at index 7, so 0x1234 gives 00 00 00 00 00 00 12 34.
        final byte[] buf = new byte[8];
        for (int index = 7; index >= 0; index--) {
            buf[index] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return buf;
    }

    /**
     * 以字节为单位读取文件
     * @param filePath 文件路径
     * @return 文件的字节数组
     */
    private byte[] readFileBytes(String filePath) {
        // Reads in 1024-byte chunks. A missing or unreadable file, or an IOException while
        // reading, gives null.
        final File file = new File(filePath);
        if (!file.exists()) return null;
        if (!file.canRead()) return null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            int len;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0x00, len);
            }
        } catch (IOException e) {
            if (isDebug) Log.e(TAG, "Error reading file: " + filePath, e);
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * 字节数组按倒序逐字节格式化为字符串
     * @param bytes 字节数组
     * @return 格式化后的字符串
     */
    public static String byteArrayToFlipString(byte[] bytes){
        // Formats each byte from last to first. The DESFire application methods use it for the
        // four-byte application ID.
        final StringBuilder builder = new StringBuilder();
        for(int i = bytes.length - 1; i >= 0; i--){
            builder.append(String.format("", bytes[i]));
        }
        return builder.toString();
    }

    /**
     * 字节数组逐字节格式化为字符串
     * @param bytes 字节数组
     * @return 格式化后的字符串
     */
    public static String byteArrayToString(byte[] bytes){
        // Formats each byte in order. Used for the iCLASS and MIFARE Classic keys.
        final StringBuilder builder = new StringBuilder();
        for(byte aByte : bytes){
            builder.append(String.format("", aByte));
        }
        return builder.toString();
    }
}
