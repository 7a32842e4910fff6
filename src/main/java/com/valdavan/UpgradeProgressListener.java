/*
 * Callbacks reporting firmware upgrade progress, completion, or an error with its code.
 */
package com.valdavan;

/**
 * 固件升级回调
 */
public interface UpgradeProgressListener {
    void onError(int errorCode, String msg);

    void onUpgradeComplete();

    void onProgressUpdate(int progress);
}
