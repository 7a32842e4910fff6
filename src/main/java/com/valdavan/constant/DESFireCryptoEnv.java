/*
 * Int constants ENV0 to ENV3 (values 0 to 3); uses of this annotation are dropped after
 * compilation.
 */
package com.valdavan.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DESFireCryptoEnv {
    int ENV0 = 0;
    int ENV1 = 1;
    int ENV2 = 2;
    int ENV3 = 3;
}
