/*
 * Decodes a reader's ASCII hex reply into an RFIDInfo card identifier. disposeCard screens out
 * no-card and busy replies and splits the text into byte pairs. For frames starting 00 01, it
 * reads the card type, bit count and byte length. It then passes the data bytes through
 * hexToBinStr, handleCommon and binToHexStr, and formats the result as type-bits-length-value.
 * Setters switch byte flipping, decimal output and repeat suppression, and instance state keeps
 * the last accepted identifier and the split list between calls.
 */
package com.melbevio.keylink.utils.helpers;

import com.syrevio.CardDecoder;
import com.valdavan.RFIDInfo;
import com.valdavan.utils.RFIDUtils;

import java.util.ArrayList;
import java.util.List;

public class ZKTecoCardDecoder implements CardDecoder {
    /**
     * Shared buffer filled by getHexArray; each call clears it, so a list returned earlier is
     * overwritten by the next split.
     */
    private final List<String> hexArray = new ArrayList<>();
    /**
     * Identifier from the last accepted read, compared only when duplicates are disallowed.
     */
    private String lastRFIDInfo = null;
    private boolean isReverse = false;
    private boolean isAllowDuplicateCard = true;
    private boolean isDecimalCardNo = false;

    @Override
    public RFIDInfo disposeCard(byte[] rfUid) {
        // Bytes are read as text, so the reply must be hex digits, e.g. "0001401A04..." rather
        // than raw card bytes.
        String idMOffset = new String(rfUid);

        if ("0000".equals(idMOffset)) return RFIDInfo.NO_CARD;
        idMOffset = idMOffset.replace("\r", "");
        RFIDInfo rfidInfo;
        String uidMOffset;
        if (idMOffset.startsWith("10")) {
            return RFIDInfo.BUSY_CARD;
        }

        // An odd length would leave a one-character final chunk and make the byte fields
        // misaligned.
        if (idMOffset.length() % 2 != 0) return RFIDInfo.NO_CARD;
        List<String> hexList = getHexArray(idMOffset);
        // Six pairs at least guarantees indexes 0 to 2 and, after removing three, indexes 0 and 1
        // exist.
        if (hexList.size() <= 5) {
            return RFIDInfo.NO_CARD;
        }
        if ("00".equals(hexList.get(0)) && "01".equals(hexList.get(1))) {
            String cardType = hexList.get(2);
            // Drops the 00, 01 and type pairs, leaving bit count, byte length, then data.
            hexList.subList(0, 3).clear();
            String bitCountHex = hexList.get(0);
            int bitCount = Integer.parseInt(bitCountHex, 16);
            int offset = Integer.parseInt(hexList.get(1), 16);
            String hexString = getHexString(hexList);
            // Skips four characters for the bit-count and length pairs; e.g. length 04 needs 12
            // characters, giving 8 data hex digits, or 32 bits.
            int requiredLength = offset * 2 + 4;
            if (hexString.length() >= requiredLength) {
                String binStr = hexToBinStr(hexString.substring(4, requiredLength));
                // With bit count 0x1A and length 4, the first 26 of 32 bits are kept and the
                // result is left-padded to 8 hex digits.
                String handleCommon = handleCommon(binStr, bitCount, offset);
                if (handleCommon == null) return RFIDInfo.NO_CARD;
                if (cardType.equals("40") || cardType.equals("80")) {
                    if (isReverse) {
                        handleCommon = RFIDUtils.flipHexStr(handleCommon);
                    }
                    if (isDecimalCardNo) {
                        try {
                            // Values longer than 15 hex digits can overflow a long; the exception
                            // keeps the hex form.
                            handleCommon = String.valueOf(Long.parseLong(handleCommon, 16));
                        } catch (Exception e) {
                            // keep the hex value if it cannot be parsed
                        }
                    }
                }
                uidMOffset = String.format("%s-%s-%s-%s", cardType, bitCountHex, hexList.get(1), handleCommon);
            } else {
                // not enough data: fall back to the raw fields separated by dashes
                hexList = getHexArray(idMOffset);
                hexList.remove(0);
                hexList.remove(0);
                // Dashes at 1, 3 and 5 turn [type, bits, len, data...] into "type-bits-len-data",
                // matching the formatted shape.
                hexList.add(1, "-");
                hexList.add(3, "-");
                hexList.add(5, "-");
                uidMOffset = getHexString(hexList);
            }

            if (!isAllowDuplicateCard) {
                if (uidMOffset.equals(lastRFIDInfo)) {
                    return RFIDInfo.REPEAT_CARD;
                }
            }

            // Updated on every accepted read, so only back-to-back identical reads count as
            // repeats.
            lastRFIDInfo = uidMOffset;
            rfidInfo = new RFIDInfo((byte) 0x00, "", uidMOffset);
        } else {
            rfidInfo = RFIDInfo.NO_CARD;
        }
        return rfidInfo;
    }

    // Splits the string into two-character chunks, reusing the shared list
    private List<String> getHexArray(String hexString) {
        hexArray.clear();
        for (int i = 0; i < hexString.length(); i += 2) {
            hexArray.add(hexString.substring(i, i + 2));
        }
        return hexArray;
    }

    private String getHexString(List<String> list) {
        StringBuilder builder = new StringBuilder();

        for (String s : list) {
            builder.append(s);
        }

        return builder.toString();
    }

    private String hexToBinStr(String hex) {
        StringBuilder builder = new StringBuilder();

        for (char c : hex.toCharArray()) {
            // Each hex digit becomes exactly four bits, e.g. '3' gives "0011", keeping bit
            // positions aligned with bytes.
            builder.append(String.format("%4s", Integer.toBinaryString(Character.digit(c, 16)))
                    .replace(' ', '0'));
        }

        return builder.toString();
    }

    private String handleCommon(String binStr, int bitCount, int byteCount) {
        // Fewer data bits than the declared bit count makes disposeCard report no card.
        if (binStr.length() < bitCount) {
            return null;
        } else {
            String result = binStr.substring(0, bitCount);
            result = RFIDUtils.padEndToMultipleOfFour(result);
            result = binToHexStr(result);
            result = RFIDUtils.padLeftWithZero(result, byteCount * 2);
            return result;
        }
    }

    /**
     * Left-pads with zeros to whole bytes, then splits into 8-bit chunks, so "1010" becomes 0x0A
     * and "101010111100" becomes 0x0A 0xBC.
     */
    private String binToHexStr(String binStr) {
        int length = binStr.length();
        int byteCount = (length + 7) / 8;
        // The pad count ranges from 0 to 7, so the seven-zero literal always suffices.
        binStr = "0000000".substring(0, byteCount * 8 - length) + binStr;
        length = binStr.length();
        byte[] bytes = new byte[byteCount];

        for (int i = 0; i < byteCount; i++) {
            int start = i * 8;
            int end = Math.min(start + 8, length);
            String chunk = binStr.substring(start, end);
            bytes[i] = (byte) Integer.parseInt(chunk, 2);
        }
        return RFIDUtils.bytes2HexString(bytes);
    }

    @Override
    public void setDecimalCardNo(boolean isDecimalCardNo) {
        this.isDecimalCardNo = isDecimalCardNo;
    }

    @Override
    public void setDuplicateCard(boolean isAllowDuplicateCard) {
        this.isAllowDuplicateCard = isAllowDuplicateCard;
    }

    @Override
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;

    }
}
