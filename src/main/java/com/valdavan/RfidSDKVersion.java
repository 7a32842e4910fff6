/*
 * Returns the SDK_VERSION string constant from the generated BuildConfig.
 */
package com.valdavan;

public class RfidSDKVersion {

    /**
     * 获取sdk版本
     *
     * @return sdk版本
     */
    public static String getSDKVersion() {
        return BuildConfig.SDK_VERSION;
    }
}
