package com.valdavan;

/**
 * 读卡器接口
 */
public interface IReader {
    /**
     * 读取一次卡，会一直等待直到有卡片刷入才会返回，
     *
     * @return 返回非空值表示有卡片刷入
     */
    RFIDInfo  readPackageFromReader();

    /**
     * 获取rfid读卡器版本号
     *
     * @return 读卡器版本号
     */
    String    getVersion();

    /**
     * 读卡器两次读卡之间最小间隔时间 单位毫秒
     */
    long      getReadInterval();
}
