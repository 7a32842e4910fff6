/*
 * Decoder that does no parsing: each response becomes an unknown card whose data is its bytes as
 * hex, via RFIDUtils.bytes2HexString. The setters store the option flags in the inherited fields.
 */
package com.syrevio;

import com.valdavan.RFIDInfo;
import com.valdavan.utils.RFIDUtils;

public class LoopDecoder extends AbstractDecoder {

    public LoopDecoder(){

    }

    @Override
    public RFIDInfo disposeCard(byte[] cardInfo) {
        return RFIDInfo.unknownCardInfo(RFIDUtils.bytes2HexString(cardInfo));
    }

    @Override
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    @Override
    public void setDuplicateCard(boolean isAllowDuplicateCard) {
        this.isAllowDuplicateCard = isAllowDuplicateCard;
    }

    @Override
    public void setDecimalCardNo(boolean isDecimalCardNo) {
        this.isDecimalCardNo = isDecimalCardNo;
    }
}
