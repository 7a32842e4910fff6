/*
 * Int codes 0 to 6 for iCLASS card memory layouts, kept as a source-only annotation.
 */
package com.valdavan.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 兼容HID ICLASS 常用卡片类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface HIDiCLASSCardType {
    /**
     * Zero, so an int field that was never assigned reads as UNKNOWN.
     */
    int UNKNOWN = 0;
    int TYPE_2K_ICLASS_2K_2 = 1;
    int TYPE_16K_ICLASS_16K_16 = 2;
    int TYPE_16K_ICLASS_16K_2 = 3;
    int TYPE_32K_ICLASS_16K_16_PLUS_16K_1 = 4;
    int TYPE_32K_ICLASS_16K_2_PLUS_16K_1 = 5;
    int TYPE_32K_ICLASS_BOOK1_16K_1 = 6;

}
