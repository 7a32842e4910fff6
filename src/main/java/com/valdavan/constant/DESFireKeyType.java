/*
 * DESFire key type codes as plain ints: 3DES 0, 3K3DES 1, AES 2, kept as a source-only annotation.
 */
package com.valdavan.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DESFireKeyType {
    int KEYTYPE_3DES = 0;
    int KEYTYPE_3K3DES = 1;
    int KEYTYPE_AES = 2;
}
