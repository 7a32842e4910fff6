/*
 * Contract for card decoders: one raw reader response goes in, one RFIDInfo comes out, and three
 * setters control the output.
 */
package com.syrevio;

import com.valdavan.RFIDInfo;

/**
 * Description: 卡片解析类的通用接口
 */

public interface CardDecoder {
    RFIDInfo disposeCard(byte[] cardInfo);
    void setReverse(boolean isReverse);
    void setDuplicateCard(boolean isAllowDuplicateCard);
    void setDecimalCardNo(boolean isDecimalCardNo);
}
