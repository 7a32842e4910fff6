/*
 * Hex string constants naming FeliCa block 0 and block 1.
 */
package com.syrevio.bean.felica;

public @interface FeliCaBlockList {
    String BLOCK_0 = "0000";
    String BLOCK_1 = "0100";
}
