/*
 * Hex string constant for the FeliCa read-without-encryption service code.
 */
package com.syrevio.bean.felica;

public @interface FeliCaServiceCode {
    String FeliCa_ReadWithoutEncryption = "0B10";
}
