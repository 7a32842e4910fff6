/*
 * Decodes one M356 reader response, given as ASCII hex text, into an RFIDInfo. disposeCard rejects
 * empty, busy, odd-length, short and failed frames. It then reads the type code, bit length and
 * byte count, and rebuilds the ID bits as hex through handleHIDProxData or handleCommon, applying
 * the reverse and decimal options to types "40" and "80" only. The type-bits-bytes-data result is
 * checked against the previous one when duplicates are disallowed. getHexArray and getHexString
 * reuse one list and one builder held in fields, so each call overwrites what an earlier call
 * left.
 */
package com.syrevio;

import android.util.Log;

import com.valdavan.RFIDInfo;
import com.valdavan.utils.RFIDUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Description: M356的RFID卡片的解析
 */

public class M356Decoder extends AbstractDecoder {

    /**
     * The result string last reported while duplicates were disallowed. disposeCard reads and
     * updates it only in that mode, so turning the option off and on again compares with the value
     * stored before.
     */
    private String lastRFIDInfo = null;
    private static final String TAG = "M356Decoder";
    private static final String CARD_DATA_HEAD = "00";
    private static final String CARD_DATA_RESULT_TRUE = "01";
    // 无卡
    private static final String NO_CARD = "0000";
    // 繁忙
    private static final String RESPONSE_BUSY = "10";


    private long lastReadRFIDTime = 0;
    private static final int SAME_RFID_IDLE = 500;
    private static final boolean DO_NOT_DUPLICATE_CARD = false;

    // 用于存储切割后的十六进制字符串
    private final List<String> hexArray = new ArrayList<>(256);

    private final StringBuilder hexStringBuilder = new StringBuilder(128);

    public M356Decoder() {

    }

    @Override
    public RFIDInfo disposeCard(byte[] cardInfo) {
        String cardData = new String(cardInfo);
        // M356 M355
        if (NO_CARD.equals(cardData)) {
            // 无数据回传
            return RFIDInfo.NO_CARD;
        }
        // 去除回车
        cardData = cardData.replace("\r", "");

        // This runs after trimming but before the parity test, so any reply starting with "10" is
        // reported as busy whatever its length. A frame accepted later must start with "00" and so
        // cannot match.
        if (cardData.startsWith(RESPONSE_BUSY)) {
            return RFIDInfo.BUSY_CARD;
        }
        // 数据为奇数错误
        if (cardData.length() % 2 != 0) {
            return RFIDInfo.NO_CARD;
        }

        List<String> hexArray = getHexArray(cardData);
        // Six pairs is the minimum: header, result, type, bit length, byte count and at least one
        // data pair. "0000\r" passes the "0000" test, which runs before trimming, but stops here
        // with two pairs. This list is the shared field, refilled by each getHexArray call.
        if (hexArray.size() <= 5) {
            return RFIDInfo.NO_CARD;
        }

        // 数据错误
        if (!(CARD_DATA_HEAD.equals(hexArray.get(0)) && CARD_DATA_RESULT_TRUE.equals(hexArray.get(1)))) {
            return RFIDInfo.NO_CARD;
        }

        String cardType = hexArray.get(2);
        // Matching in getCardType is case-sensitive, so an unknown or lowercase code yields
        // "NotDefine(code)".
        String cardTypeStr = getCardType(cardType);
        // [0,1]在上一步处理完 [3,5]待处理
        hexArray.remove(0);
        hexArray.remove(0);
        hexArray.remove(0);
        // After the three removals, index 0 is the bit-length pair and index 1 the byte-count
        // pair, both in hex. For example, "28" gives 40 bits and "05" gives 5 bytes. Both pairs
        // reappear unchanged in the result string.
        String cardInfoBitsLen = hexArray.get(0);
        // 16进制String转换成int
        int bitsLen = Integer.parseInt(cardInfoBitsLen, 16);
        // 16进制String转换成int
        int byteCount = Integer.parseInt(hexArray.get(1), 16);

        String tmp;
        String hexString = getHexString(hexArray);
        // The joined string begins with those two pairs, which take four digits, so the ID needs 4
        // + byteCount*2 digits: 14 for byteCount 5.
        if (hexString.length() < 4 + byteCount * 2) {
            // 数据长度不足时按原始数据返回
            hexArray = getHexArray(cardData);
            // Fallback: the list is rebuilt from the whole frame, header and result are dropped,
            // and dashes are inserted. "00014028050102" gives [40,28,05,01,02] and then
            // "40-28-05-0102". Six or more pairs leave at least four here, enough for the dash at
            // index 5.
            hexArray.remove(0);
            hexArray.remove(0);
            hexArray.add(1, "-");
            hexArray.add(3, "-");
            hexArray.add(5, "-");
            tmp = getHexString(hexArray);
        } else {
            // The ID is the byteCount pairs after the two length pairs, expanded to four bits per
            // digit, so byteCount 5 gives 40 bits.
            String dataRes;
            // 获取存有id的字符串
            cardData = hexString.substring(4, 4 + byteCount * 2);
            // 转换成bin str
            cardData = hexToBinStr(cardData);
            // HID Prox reads the first bitsLen bits as a right-aligned number. Other types keep
            // them left-aligned and pad the end to a whole nibble. For bits "101", HID gives "5"
            // while the common path turns "1010" into "A"; both are then left-padded to
            // byteCount*2 digits.
            if (cardTypeStr.equals("HID Prox")) {
                // HID Prox 的二进制转成 16进制
                dataRes = handleHIDProxData(cardData, bitsLen, byteCount);
            } else {
                dataRes = handleCommon(cardData, bitsLen, byteCount);
            }
            // null means the ID field has fewer bits than bitsLen states.
            if (dataRes == null) {
                return RFIDInfo.NO_CARD;
            }

            // 1、首先需要判断是否翻转
            if (cardType.equals("40") || cardType.equals("80")) {
                // The flip runs before the decimal step, so the decimal value is read from the
                // flipped hex.
                if (isReverse) {
                    dataRes = RFIDUtils.flipHexStr(dataRes);
                }

                // For example, "00A1B2C3D4" becomes "2712847316". Leading zeros vanish, so the
                // decimal form has no fixed width.
                if (isDecimalCardNo) {
                    try {
                        String tempStr = dataRes;
                        // Parsed as a BigInteger so values of any length convert. On a parse
                        // error dataRes stays in hex.
                        dataRes = new BigInteger(dataRes, 16).toString();
                        Log.d(TAG, "HEX:" + tempStr + ", DEM:" + dataRes);
                    } catch (Exception e) {
                    }

                } else {
                    Log.d(TAG, "HEX:" + dataRes);
                }

            }

            // For example, "40-28-05-00A1B2C3D4", or "40-28-05-2712847316" with the decimal
            // option.
            tmp = String.format("%s-%s-%s-%s", cardType, cardInfoBitsLen, hexArray.get(1), dataRes);
        }
        // Only the previous result is kept, so readings A, A, B, A give A, REPEAT_CARD, B, A. The
        // fallback string takes part too. While duplicates are allowed, the stored value is left
        // untouched.
        if (!isAllowDuplicateCard) {
            if (tmp.equals(lastRFIDInfo)) {
                return RFIDInfo.REPEAT_CARD;
            }
            lastRFIDInfo = tmp;
        }

        return new RFIDInfo((byte) 0, cardTypeStr, tmp);
    }


    @Override
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    @Override
    public synchronized void setDuplicateCard(boolean isAllowDuplicateCard) {
        this.isAllowDuplicateCard = isAllowDuplicateCard;
    }

    @Override
    public void setDecimalCardNo(boolean isDecimalCardNo) {
        this.isDecimalCardNo = isDecimalCardNo;
    }

    /**
     * Long.parseLong needs a non-empty bit string that fits a signed long, otherwise it throws
     * NumberFormatException. The value becomes uppercase hex before padLeftWithZero widens it to
     * byteCount*2.
     */
    private String handleHIDProxData(String cardData, int bitsLen, int byteCount) {
        if (cardData.length() < bitsLen) {
            return null;
        }
        String binVal = cardData.substring(0, bitsLen);
        long longValue = Long.parseLong(binVal, 2);
        String hexValue = Long.toHexString(longValue).toUpperCase(Locale.US);
        return RFIDUtils.padLeftWithZero(hexValue, byteCount * 2);
    }

    /**
     * binToHexStr reads only whole 4-bit groups, so the bits go through padEndToMultipleOfFour
     * first. 40 bits give 10 digits before left padding.
     */
    private String handleCommon(String cardData, int bitsLen, int byteCount) {
        String dataRes;
        if (cardData.length() < bitsLen) {
            return null;
        }
        cardData = cardData.substring(0, bitsLen);
        // 加尾
        String binValEndFormat = RFIDUtils.padEndToMultipleOfFour(cardData);
        String hexValue = binToHexStr(binValEndFormat);
        // 加头
        dataRes = RFIDUtils.padLeftWithZero(hexValue, byteCount * 2);
        return dataRes;
    }

    /**
     * Splits the text two characters at a time and returns the shared field itself. Callers make
     * sure the length is even.
     */
    private List<String> getHexArray(String cardData) {
        hexArray.clear();
        for (int i = 0; i < cardData.length(); i += 2) {
            hexArray.add(cardData.substring(i, i + 2));
        }
        return hexArray;
    }

    /**
     * The builder is shared, but toString returns a new String, so a returned value stays valid
     * after later calls reuse the builder.
     */
    private String getHexString(List<String> hexBytes) {
        if (hexStringBuilder.length() > 0) {
            hexStringBuilder.delete(0, hexStringBuilder.length());
        }

        for (String hexString : hexBytes) {
            hexStringBuilder.append(hexString);
        }

        return hexStringBuilder.toString();
    }

    /**
     * 卡类型代码转换为卡类型名称
     */
    private String getCardType(String hexVal) {
        String res;
        switch (hexVal) {
            case "40":
                res = "EM4102(ID)";
                break;
            case "4F":
                res = "AWID";
                break;
            case "49":
                res = "HID Prox";
                break;
            case "85":
                res = "FeliCa";
                break;
            case "88":
                res = "BLE";
                break;
            case "8B":
                res = "BLELC";
                break;
            case "87":
                res = "NFCP2P";
                break;
            case "56":
                res = "PAC";
                break;
            case "58":
                res = "ULTRAPROX";
                break;
            case "51":
                res = "PYRAMID";
                break;
            case "4B":
                res = "COTAG";
                break;
            case "50":
                res = "GPROX";
                break;
            case "5A":
                res = "ISONAS";
                break;
            case "57":
                res = "IDTECK";
                break;
            case "52":
                res = "KERI";
                break;
            case "4C":
                res = "IOPROX";
                break;
            case "59":
                res = "ICT";
                break;
            case "80":
                res = "MIFARE";
                break;
            case "81":
                res = "ISO14443B";
                break;
            case "82":
                res = "ISO15693";
                break;
            case "83":
                res = "LEGIC";
                break;
            case "84":
                res = "HID iCLASS";
                break;
            case "86":
                res = "SRX";
                break;
            case "89":
                res = "TOPAZ";
                break;
            case "42":
                res = "Hitag2";
                break;
            case "47":
                res = "HITAGU";
                break;
            case "41":
                res = "Hitag1S";
                break;
            case "46":
                res = "EM4026";
                break;
            case "43":
                res = "EM4150";
                break;
            case "48":
                res = "EM4305";
                break;
            case "44":
                res = "AT5555";
                break;
            case "4A":
                res = "TIRIS";
                break;
            case "4D":
                res = "INDITAG";
                break;
            case "53":
                res = "DEISTER";
                break;
            case "54":
                res = "CARDAX";
                break;
            case "4E":
                res = "HONEYTAG";
                break;
            case "45":
                res = "ISO FDX";
                break;
            case "55":
                res = "NEDAP";
                break;
            case "8A":
                res = "CTS";
                break;
            default:
                res = "NotDefine(" + hexVal + ")";
                break;
        }
        return res;
    }

    /**
     * Picks a decimal conversion by bit count. 26, 32 and 40 use their helpers, 56 reads pairs 1-4
     * as one 32-bit number, and any other count returns the pairs joined as hex. The 26 and 32
     * helpers can reorder or shorten the given list.
     */
    private synchronized String getDecimalCardNumber(String cardType, int bitCount, List<String> tempRawArray) {
        Log.i(TAG, "getDecimalCardNumber: " + tempRawArray);
        String dataRes = "";

        switch (bitCount) {
            case 26:
                dataRes = dispose26BitCard(cardType, tempRawArray);
                break;
            case 32:
                dataRes = dispose32BitCard(cardType, tempRawArray);
                break;
            case 40:
                dataRes = dispose40BitCard(cardType, tempRawArray);
                break;
            case 56:
                // Needs five or more pairs: [00,01,02,03,04] gives "01020304", which is 16909060.
                String str = getHexString(tempRawArray.subList(1, 5));
                dataRes = Long.parseLong(str, 16) + "";
                break;
            default:
                dataRes = getHexString(tempRawArray);

        }

        return dataRes;
    }

    /**
     * When isReverse is set, the caller's list is reversed in place. BigInteger.toString(2) has no
     * leading zeros, so the 16 bits at offsets 12-27 count from the highest set bit. Fewer than 28
     * binary digits makes substring throw.
     */
    private String dispose26BitCard(String cardType, List<String> tempRawArray) {
        if (tempRawArray.size() < 2) {
            Log.w(TAG, "dispose26BitCard: hex array size less than 2");
            return null;
        }

        if (isReverse) {
            Collections.reverse(tempRawArray);
        }

        String hexStr = getHexString(tempRawArray);
        final BigInteger bigint = new BigInteger(hexStr, 16);
        final String binStr = bigint.toString(2);
        final String cardBinData = binStr.substring(12, 28);
        final long dRes = Long.parseLong(cardBinData, 2);
        return dRes + "";
    }

    /**
     * Trims the caller's list to its last four pairs, then optionally reverses it.
     * [AA,01,02,03,04] gives 0x01020304 = 16909060, or 0x04030201 = 67305985 when reversed.
     */
    private String dispose32BitCard(String cardType, List<String> tempRawArray) {
        // 4 length 32bit
        if (tempRawArray.size() < 4) {
            Log.w(TAG, "dispose20BitCard: hex array size less than 4");
            return null;
        }

        if (tempRawArray.size() > 4) {
            tempRawArray.subList(0, tempRawArray.size() - 4).clear();
        }

        if (isReverse) {
            Collections.reverse(tempRawArray);
        }
        String tempStr = getHexString(tempRawArray);
        return Long.parseLong(tempStr, 16) + "";
    }

    /**
     * Uses only the last three pairs and ignores isReverse: [00,12,34,56] gives 0x123456 =
     * 1193046.
     */
    private synchronized String dispose40BitCard(String cardType, List<String> tempRawArray) {
        if (tempRawArray.size() < 3) {
            Log.w(TAG, "dispose40BitCard: hex array size less than 3");
            return null;
        }
        String val = getHexString(tempRawArray.subList(tempRawArray.size() - 3, tempRawArray.size()));
        return Long.parseLong(val, 16) + "";
    }

    /**
     * 二进制转16进制
     */
    private static String binToHexStr(String bin) {
        StringBuilder sb = new StringBuilder();
        int size = bin.length();
        // Bits after the last whole group are dropped, so "101101" gives only "B".
        for (int i = 0; i < size / 4; i++) {
            String subStr = bin.substring(i * 4, (i + 1) * 4);
            int hex = Integer.parseInt(subStr, 2);
            sb.append(Integer.toHexString(hex).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 将16进制转换为二进制
     */
    private static String hexToBinStr(String hexString) {
        StringBuilder sb = new StringBuilder();
        int size = hexString.length();
        for (int i = 0; i < size; i++) {
            int bin = Integer.parseInt(hexString.substring(i, i + 1), 16);
            String subBin = Integer.toBinaryString(bin);

            // toBinaryString omits leading zeros, so each digit is padded to four bits: "3"
            // becomes "0011", and "A3" becomes "10100011". A non-hex digit throws
            // NumberFormatException.
            if (subBin.length() < 4) {
                int difBit = 4 - subBin.length();
                for (int j = 0; j < difBit; j++) {
                    sb.append("0");
                }
            }
            sb.append(subBin);
        }
        return sb.toString();
    }

}
