/*
 * Source-only int constants that openReader switches on to choose a decoder and a reader.
 */
package com.valdavan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ReaderIndex{
    int LOOP_READER = 0;
    int ZK_ID_READER = 1;
    int MBR_2101 = 2;
    int M355 = 3;
    int M356 = 4;
}
