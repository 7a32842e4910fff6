/*
 * Source-only int constants for DESFire authentication mode: compatible 0, EV1 1.
 */
package com.valdavan.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DESFireAuthMode {
    int COMPATIBLE = 0;
    int EV1 = 1;
}
