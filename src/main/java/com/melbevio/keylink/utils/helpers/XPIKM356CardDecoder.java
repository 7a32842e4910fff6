/*
 * Turns a reader reply, given as ASCII hex text, into an RFIDInfo. disposeCard first rejects the
 * no-card reply, busy status, odd length, short length and a missing 00 01 prefix. It then reads
 * the standard, bit-count and byte-count bytes and pulls the card bits out through hexToBinStr,
 * handleCommon and binToHexStr. The result is joined as standard-type-length-number and compared
 * with the previous number kept in lastRFIDInfo. The split list and the last number live in
 * fields, so one instance carries state from call to call.
 */
package com.melbevio.keylink.utils.helpers;

import com.syrevio.CardDecoder;
import com.valdavan.RFIDInfo;
import com.valdavan.utils.RFIDUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * XPIKM356 的解码器
 */
public class XPIKM356CardDecoder implements CardDecoder {
    /**
     * getHexArray clears and refills this one list on every call and returns it, so any earlier
     * result a caller still holds changes too.
     */
    private final List<String> hexArray = new ArrayList<>();//存放 HEX 字符串，每2个字符插入一个向量中
    private String lastRFIDInfo = null;//最后一次的射频卡信息
    private boolean isReverse = false; //是否反转卡号
    private boolean isAllowDuplicateCard = true; //是否允许重复刷卡
    private boolean isDecimalCardNo = false; //是否十进制卡号

    /**
     * 读取到 RFID 卡号（返回值）
     */
    @Override
    public RFIDInfo disposeCard(byte[] data) {
        // 获取 HEX 字符串
        String message = new String(data);
        // 如果判断卡标准是未检测到卡指令，则返回 NO_CARD
        if ("0000".equals(message)) {
            return RFIDInfo.NO_CARD;
        }
        message = message.replace("\r", "");

        //如果第一个字节为 10H，则返回卡类型为 BUSY_CARD
        if (message.startsWith("10")) {
            return RFIDInfo.BUSY_CARD;
        }

        //如果不能为偶数也认为读卡失败
        if (message.length() % 2 != 0) {
            return RFIDInfo.NO_CARD;
        }

        // 获取 HEX 向量，每2个字符插入一个向量中，即 1 个字节
        List<String> hexarray = getHexArray(message);

        // 一张卡的数据至少需要 6 字节
        if (hexarray.size() <= 5) {
            return RFIDInfo.NO_CARD;
        }

        //如果数据不是以标识符 0x00,0x01 开始的，则认为不是正确的数据而返回无卡
        if (!"00".equals(hexarray.get(0)) || !"01".equals(hexarray.get(1))) {
            return RFIDInfo.NO_CARD;
        }

        // Bytes come in this order: 00, 01, the card standard, the card type giving the number of
        // card bits, the byte count, then the card data.
        String cardStandard = hexarray.get(2);

        //从hex数组中删除前三个数据，然后获取卡类型代码
        hexarray.subList(0, 3).clear();

        String cardType = hexarray.get(0);

        // 将卡类型字节（卡号位数）与长度字节（卡号字节数）解析为整数
        int decimalCT = Integer.parseInt(cardType, 16);

        int decimalCL = Integer.parseInt(hexarray.get(1), 16);

        String cardNumber;
        // hexString now starts at the type byte, so the card data begins at character 4, after the
        // type and length bytes.
        String hexString = getHexString(hexarray);

        //如果 hex 字符串长度足够包含卡号数据，则按 bit 位计算卡号
        if (hexString.length() >= (4 + decimalCL * 2)) {
            //获取一串00011010这样的bit位
            String tmpData = hexToBinStr(hexString.substring(4, 4 + decimalCL * 2));

            //重新计算卡号
            cardNumber = handleCommon(tmpData, decimalCT, decimalCL);

            if (cardNumber == null) {
                return RFIDInfo.NO_CARD;
            }

            //卡标准为 40 或 80 时，按设置反转卡号或转为十进制
            if (cardStandard.equals("40") || cardStandard.equals("80")) {
                if (isReverse) cardNumber = RFIDUtils.flipHexStr(cardNumber);
                if (isDecimalCardNo) {
                    try {
                        // A number too large for a long, or otherwise unparsable, keeps its hex
                        // form because the exception is ignored.
                        cardNumber = String.valueOf(Long.parseLong(cardNumber, 16));
                    } catch (Exception ignored) {
                    }
                }
            }

            //组装结果
            cardNumber = String.format("%s-%s-%s-%s", cardStandard, cardType, hexarray.get(1), cardNumber);

        } else {
            // When the data is shorter than the length byte promises, the raw bytes are returned
            // instead, still shaped as standard-type-length-rest.
            List<String> hexarrayTemp;
            // This refills the shared list, replacing the contents that hexarray also points to.
            hexarrayTemp = getHexArray(message);

            // Two removals drop the 00 and 01 prefix, and the dashes then land after the standard,
            // type and length bytes.
            hexarrayTemp.remove(0);
            hexarrayTemp.remove(0);

            hexarrayTemp.add(1, "-");
            hexarrayTemp.add(3, "-");
            hexarrayTemp.add(5, "-");
            cardNumber = getHexString(hexarrayTemp);
        }

        // The previous number is replaced on every decoded card, even while duplicates are
        // allowed, so turning the check on later compares against the latest card.
        if (!isAllowDuplicateCard && cardNumber.equals(lastRFIDInfo)) {
            return RFIDInfo.REPEAT_CARD; // 如果允许重复刷卡的话，则不去判断是否重复刷卡
        } else {
            lastRFIDInfo = cardNumber;
        }
        return new RFIDInfo((byte) 0, "", cardNumber);
    }

    /**
     * 将 hex 字符串以2个字符为1个数组元素，插入到向量，
     * 例如：01AA12，返回：[01] [AA] [12]
     *
     * @param hexString 十六进制字符串
     */
    private List<String> getHexArray(String hexString) {
        hexArray.clear();
        // Example: "01AA12" gives 01, AA, 12.
        for (int i = 0; i < hexString.length(); i += 2) {
            hexArray.add(hexString.substring(i, i + 2));
        }

        return hexArray;
    }

    /**
     * 根据向量的状态，返回组装好的 HEX 字符串
     *
     * @param list 十六进制字符串数组
     * @return 十六进制字符串
     */
    private String getHexString(List<String> list) {
        StringBuilder cardNumber = new StringBuilder();
        for (String s : list) {
            cardNumber.append(s);
        }

        return cardNumber.toString();
    }

    /**
     * 将十六进制转换为二进制，如：0001,0010,1010,0001 (左不足4位，补零)
     *
     * @param hexString 16进制
     * @return 二进制字符串: 0001,0010,1010,0001
     */
    private String hexToBinStr(String hexString) {
        StringBuilder binaryString = new StringBuilder(); // 存放二进制数据
        char[] hexChars = hexString.toCharArray(); // 将16进制字符串转换为字符数组

        for (char hexChar : hexChars) {
            // Each hex digit becomes exactly four bits, so "1A" becomes 00011010 and leading zeros
            // are kept.
            int tmp = Character.digit(hexChar, 16);
            String binaryStr = Integer.toBinaryString(tmp);
            binaryStr = String.format("%4s", binaryStr).replace(' ', '0');

            binaryString.append(binaryStr);
        }

        return binaryString.toString();
    }

    /**
     * 处理读取的二进制数据，转为十六进制卡号
     * 取前 takeBit 位，尾部补零到4的倍数后转为 HEX，再左侧补零到 byteCount 个字节
     *
     * @param cardBits  二进制字符串：如：00011010001100...
     * @param takeBit   取卡号的位数(bit)
     * @param byteCount 根据hex字符串长度返回的字节数
     * @return HEX字符串（卡号），位数不足时返回 null
     */
    private String handleCommon(String cardBits, int takeBit, int byteCount) {
        String card;
        // Asking for more bits than the data holds yields null, which disposeCard reports as
        // NO_CARD.
        if (cardBits.length() < takeBit) {
            card = null;
        } else {
            // With 26 bits taken and padded to 28, binToHexStr gives seven hex digits and
            // padLeftWithZero brings them to eight for four bytes.
            card = cardBits.substring(0, takeBit); //0101110
            card = binToHexStr(RFIDUtils.padEndToMultipleOfFour(card));
            card = RFIDUtils.padLeftWithZero(card, byteCount * 2);
        }

        return card;
    }

    /**
     * 二进制转十六进制，每 8 位为一个字节，最后不足 8 位的按其数值转换
     *
     * @param binary 二进制字符串
     * @return HEX字符串
     */
    private String binToHexStr(String binary) {
        int len = binary.length();
        int bytesLen = (len + 7) / 8; // 计算至少需要多少字节来存储
        byte[] byteArray = new byte[bytesLen];

        for (int i = 0; i < bytesLen; i++) {
            int start = i * 8;
            // A final chunk shorter than 8 bits is read by its value. For example, 28 bits give 3
            // full bytes plus "1010", which becomes the single hex digit "A".
            int end = Math.min(start + 8, len);
            String byteStr = binary.substring(start, end);
            byte b = (byte) Integer.parseInt(byteStr, 2);
            byteArray[i] = b;
        }

        String hex = RFIDUtils.bytes2HexString(byteArray);
        return len % 8 == 0 ? hex : hex.substring(0, hex.length() - 2) + hex.substring(hex.length() - 1);
    }

    @Override
    public void setDecimalCardNo(boolean isDecimalCardNo) {
        this.isDecimalCardNo = isDecimalCardNo;
    }

    @Override
    public void setDuplicateCard(boolean isDuplicateCard) {
        // Passing false makes a card equal to the last decoded number return REPEAT_CARD.
        this.isAllowDuplicateCard = isDuplicateCard;
    }

    @Override
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }
}
