/*
 * Holds the integer result codes returned by reader operations. 0 means success and every other
 * code is negative, grouped by range: -14001 to -14005 for the serial port, -16xxx for tag data
 * and for DESFire, iCLASS and MIFARE Classic access, -17xxx for firmware upgrade, -18xxx for
 * FeliCa, and -140016 to -140024 for reader state, memory and input checks. Codes are plain int
 * constants, so nothing binds a value to a single meaning beyond this list.
 */
package com.valdavan.constant;

/**
 * Only static constants, so callers refer to codes through the class name. Because the values are
 * plain ints, the compiler does not check that they are distinct, and a new code must be compared
 * against all existing ones by hand.
 */
public class ErrorCode {
    //imply success fail return value, 0:success, -1:fail
    public static final int SUCCESS = 0;
    /**
     * Every code declared here except SUCCESS is below zero, so a caller that only tests result <
     * 0 still catches FAIL and every specific code that follows.
     */
    public static final int FAIL = -1;

    /**
     * 写操作失败
     */
    public static final int WRITE_FAIL = -10000;

    /**
     * 读操作失败
     */
    public static final int READ_FAIL = -10001;

    /**
     * 读取异常
     */
    public static final int ERROR_READ_EXCEPTION = -16001;

    /**
     * 超时异常
     */
    public static final int ERROR_TIME_OUT = -16002;

    /**
     * 低频标签类型数据长度不足(至少4字节)
     */
    public static final int TAGTYPE_LOW_FREQUENCY_LENGTH_NOT_ENOUGH = -16003;

    /**
     * 高频标签类型数据长度不足(至少13字节)
     */
    public static final int TAGTYPE_HIGH_FREQUENCY_LENGTH_NOT_ENOUGH = -16004;

    /**
     * 升级文件不存在
     */
    public static final int UPGRADE_FILE_NOT_EXIST = -17000;

    /**
     * 无效的升级文件
     */
    public static final int UPGRADE_INVALID_FILE = -17001;

    /**
     * 发送开始升级指令失败
     */
    public static final int UPGRADE_SEND_START_CMD_FAIL = -17002;

    /**
     * 检测读卡器升级失败
     */
    public static final int UPGRADE_CHECK_READER_STATE_FAIL = -17003;

    /**
     * 擦除FLASH失败
     */
    public static final int UPGRADE_ERASE_FLASH_FAIL = -17004;

    /**
     * 发送固件数据失败
     */
    public static final int UPGRADE_SEND_FIRMWARE_DATA_FAIL = -17005;

    /**
     * 保存固件数据失败
     */
    public static final int UPGRADE_SAVE_FIRMWARE_DATA_FAIL = -17006;

    /**
     * Codes -140016 to -140018 report reader objects that are missing or not initialised. The
     * -1400xx block lies far below the -14xxx serial codes, so the two ranges never overlap.
     */
    public static final int ERROR_RFID_READER_NOT_INIT = -140016;
    public static final int ERROR_RFID_INFO_NOT_ALLOC = -140017;
    public static final int ERROR_RFID_READER_DATA_NOT_ALLOC = -140018;

    /**
     * This block is numbered consecutively from -140016 up to -140024, the reader-feature code
     * further down, so the next free code in it is -140025.
     */
    public static final int ERROR_MEMORY_ALLOC_NOT_ENOUGH = -140019;
    public static final int ERROR_NO_DATA = -140020;
    /**
     * -140021 is kept apart from -140020 so a caller can tell received-but-rejected data from no
     * data at all.
     */
    public static final int ERROR_ERROR_RECEIVE_DATA = -140021;


    /**
     * 非法的输入参数
     */
    public static final int ERROR_INVALID_INPUT_DATA = -140022;

    /**
     * 不支持CSN
     */
    public static final int ERROR_CSN_NOT_SUPPORTED = -140023;

    /**
     * 读卡器功能不支持
     */
    public static final int ERROR_READER_FEATURE_NOT_SUPPORTED = -140024;

    /**
     * 无效的DESFire 文件号
     */
    public static final int INVALID_DESFIRE_FILE_NUM = -16101;

    /**
     * 无效的DESFire 起始位置
     */
    public static final int INVALID_DESFIRE_FILE_OFFSET = -16102;

    /**
     * 进行读操作时，期望读取的数据长度 超过本次读取数据长度
     */
    public static final int INVALID_DESFIRE_READ_LENGTH = -16103;

    /**
     * 进行读操作时，实际读取的数据长度 比期望读取的数据长度 还少
     */
    public static final int INVALID_DESFIRE_READ_RESULT_LENGTH = -16108;

    /**
     * 进行写操作时，期望写入的数据长度 超过设备支持单次写入的字节数
     */
    public static final int INVALID_DESFIRE_WRITE_LENGTH = -16104;

    /**
     * These codes cover the application ID, authentication key and key number checks. -16108 is
     * declared above them out of numeric order, and together the DESFire block spans -16101 to
     * -16108 with no gaps.
     */
    public static final int INVALID_DESFIRE_APPLICATION_ID = -16105;
    public static final int INVALID_DESFIRE_AUTH_KEY = -16106;
    public static final int INVALID_DESFIRE_AUTH_KEY_NUM = -16107;



    /**
     * 无效的ICLASS book 索引
     */
    public static final int INVALID_ICLASS_BOOK_NUM = -16200;

    /**
     * 无效的ICLASS page 索引
     */
    public static final int INVALID_ICLASS_PAGE_NUM = -16201;

    /**
     * 无效的ICLASS 认证密钥
     */
    public static final int INVALID_ICLASS_AUTH_KEY = -16202;

    /**
     * 进行读操作时，期望读取的数据长度 超过本次读取数据长度
     */
    public static final int INVALID_ICLASS_READ_LENGTH = -16203;

    /**
     * 进行读操作时，实际读取的数据长度 比期望读取的数据长度 还少
     */
    public static final int INVALID_ICLASS_READ_RESULT_LENGTH = -16218;

    /**
     * 进行写操作时，期望写入的数据长度 超过设备支持单次写入的字节数
     */
    public static final int INVALID_ICLASS_WRITE_LENGTH = -16204;

    /**
     * 进行读DataBlock操作时，PAC页索引越界
     */
    public static final int INVALID_ICLASS_BLOCK_NUM = -16205;

    /**
     * 进行读DataBlock操作时，PAC数组长度 至少为8字节
     */
    public static final int INVALID_ICLASS_PAC_DATA_LENGTH_NOT_ENOUGH = -16206;

    /**
     * 读取到的实际PAG数据字节数超过 上限
     */
    public static final int INVALID_ICLASS_MAX_PAC_BYTES_OUT_OF_BOUNDS = -16207;

    /**
     * 读取到的原始数据不符合要求
     * 原始数据格式：
     *      设备接口状态(2Btye) 数据长度(2Byte) 状态(1byte) 标签类型(1byte) PAC数据长度(1byte) PAC数据(NByte) AFE(1byte) End(1byte)
     *      2byte 2byte 1byte 1byte 1byte N byte 1byte 1byte
     */
    public static final int INVALID_ICLASS_RAW_DATA_ERROR = -16208;
    /**
     * 读取到的原始数据中PAC字节数不合要求
     */
    public static final int INVALID_ICLASS_PAC_DATA_LENGTH_NOT_EXPECT = -16209;
    /**
     * 转换原始数据中PAC字节数不合要求
     */
    public static final int INVALID_ICLASS_PAC_BIT_COUNT_LENGTH_NOT_EXPECT = -16210;
    /**
     * 不支持该种卡号输出格式
     */
    public static final int INVALID_ICLASS_UNSUPPORTED_WIEGAND_CARD_FORMAT = -16211;
    /**
     * CSN字节数不足，不支持该类型卡号计算方式
     */
    public static final int INVALID_ICLASS_CSN_DATA_LENGTH = -16212;
    /**
     * FactoryID字节数不足，不支持该类型卡号计算方式
     */
    public static final int INVALID_ICLASS_FACTORY_ID_DATA_LENGTH = -16213;
    /**
     * ManufacturerID字节数不足，不支持该类型卡号计算方式
     */
    public static final int INVALID_ICLASS_MANUFACTURER_ID_DATA_LENGTH = -16214;
    /**
     * SiteCode字节数不足，不支持该类型卡号计算方式
     */
    public static final int INVALID_ICLASS_SITECODE_DATA_LENGTH = -16215;
    /**
     * CardType字节数不足，不支持该类型卡号计算方式
     */
    public static final int INVALID_ICLASS_CARD_TYPE_DATA_LENGTH_NOT_ENOUGH = -16216;
    /**
     * CardType 无法识别
     */
    public static final int INVALID_ICLASS_CARD_TYPE = -16217;
    /**
     * 不支持 密钥类型
     */
    public static final int INVALID_ICLASS_KEY_TYPE = -16219;
    /**
     * SelectPage命令的参数有误
     */
    public static final int INVALID_ICLASS_SELECT_PAGE_PARAMS = -16220;
    /**
     * 不支持该卡片类型
     */
    public static final int INVALID_ICLASS_UNSUPPORTED_CARD_TYPE = -16221;

    /**
     * 无效的MIFARE Classic 密钥类型
     */
    public static final int INVALID_MIFARE_CLASSIC_KEY_TYPE = -16300;
    /**
     * 无效的MIFARE Classic 扇区
     */
    public static final int INVALID_MIFARE_CLASSIC_SECTOR = -16301;
    /**
     * 无效的MIFARE Classic 认证密钥
     */
    public static final int INVALID_MIFARE_CLASSIC_AUTH_KEY = -16302;
    /**
     * 无效的MIFARE Classic 块号
     */
    public static final int INVALID_MIFARE_CLASSIC_BLOCK_NUM = -16303;
    /**
     * 进行读操作时，期望读取的数据长度 超过本次读取数据长度
     */
    public static final int INVALID_MIFARE_CLASSIC_READ_LENGTH = -16204;
    /**
     * 进行写操作时，期望写入的数据长度 超过设备支持单次写入的字节数
     */
    public static final int INVALID_MIFARE_CLASSIC_WRITE_LENGTH = -16305;

    /**
     * FeliCa 数据错误
     */
    public static final int ERR_FELI_CA_ILLEGAL_DATA = -18001;
    /**
     * -18002 to -18004 follow -18001 consecutively for the FeliCa header, missing-data and length
     * checks, so the next free FeliCa code is -18005.
     */
    public static final int ERR_FELI_CA_HEAD_NOT_MATCh = -18002;
    public static final int ERR_FELI_CA_NO_DATA = -18003;
    public static final int ERR_FELI_CA_DATA_LEN_NOT_MATCh = -18004;

    /**
     * 串口路径不存在
     */
    public static final int  ERROR_SERIAL_PATH_NOT_EXIST = -14001;

    /**
     * 读写异常
     */
    public static final int  ERROR_SERIAL_CAN_NOT_READ_AND_WRITE = -14002;

    /**
     * 打开串口失败
     */
    public static final int  ERROR_SERIAL_OPEN_FAILED = -14003;

    /**
     * 不支持此读卡器类型
     */
    public static final int  ERROR_UNSUPPORTED_READER = -14004;

    /**
     * 串口没有打开
     */
    public static final int  ERROR_SERIAL_NOT_OPEN = -14005;
}
