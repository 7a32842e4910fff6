/*
 * Int codes for the iCLASS key type: credit key 0, debit key 1.
 */
package com.valdavan.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface HIDiCLASSKeyType {
    int KEYTYPE_CREDIT = 0;
    int KEYTYPE_DEBIT = 1;
}
