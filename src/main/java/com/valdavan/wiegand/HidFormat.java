/*
 * Defines Wiegand card layouts as enum constants and pulls fields out of a card's bit string. Each
 * cardFormat marks every bit by role: E and O are the parity bits, and C, F, S and M mark the
 * card, factory, site and manufacturer fields. The 0/1 mask strings pick the bits that each parity
 * check counts. Each field getter checks that its flag is present and that result has room,
 * optionally runs both parity checks, then parses the bits from the first to the last flag, within
 * the last cardBit characters, as binary into result[0]. Return codes report a missing field or a
 * bad array, and ParityCheckFailedException reports a failed check.
 */
package com.valdavan.wiegand;

import com.valdavan.wiegand.exception.ParityCheckFailedException;

public enum HidFormat {
    /**
     * IntWiegand26 is read as bit 0 even parity, bits 1 to 24 card number and bit 25 odd parity;
     * the even mask covers bits 1 to 12 and the odd mask bits 13 to 24.
     */
    IntWiegand26(26, "ECCCCCCCCCCCCCCCCCCCCCCCCO", "01111111111110000000000000", "00000000000001111111111110", "IntWiegand26", 2),
    IntWiegand26a(26, "ESSSSSSSSCCCCCCCCCCCCCCCCO", "01111111111110000000000000", "00000000000001111111111110", "IntWiegand26a", 2),
    Wiegand34_1(34, "ECCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCO", "0111111111111111100000000000000000", "0000000000000000011111111111111110", "Wiegand34", 1),
    Wiegand34_3(34, "ESSSSSSSSCCCCCCCCCCCCCCCCCCCCCCCCO", "0111111111111111100000000000000000", "0000000000000000011111111111111110", "Wiegand34", 3),
    /**
     * This constant uses the eight-argument constructor: it has one even mask and two odd masks,
     * and oddCheck passes if either odd mask matches.
     */
    Wiegand35(35, "0ESSSSSSSSSSSSCCCCCCCCCCCCCCCCCCCCO", "00111111111111111111111111111111110", null, "01111111111111111111111111111111111", "01111111111111111111111111111111100", "Wiegand35", 1),
    /**
     * Here O comes first and E last; indexOf finds the parity bits wherever they sit.
     */
    Wiegand36_1(36, "OFFFFFFFFFFFFFFFFCCCCCCCCCCCCCCCCMME", "000000000000000000111111111111111110", "011111111111111111000000000000000000", "Wiegand36", 1),
    Wiegand36a_1(36, "EFFFFFFFFFFFFFFFFFFCCCCCCCCCCCCCCCCO", "011111111111111111000000000000000000", "000000000000000000111111111111111110", "Wiegand36a", 1),
    /**
     * With both masks null, evenCheckS and oddCheckS return false, so for this format and
     * Wiegand48 a getter called with check true throws "Odd Check Failed!"; fields are read only
     * with check false.
     */
    Wiegand36o(36, "XXXXXXXXXXXCCCCCCCCCCCCCCCCCCCCCCCCX", null, null, "Wiegand36o", 3),
    /**
     * The two masks interleave instead of splitting the bits into halves.
     */
    IntWiegand37_1(37, "OMMMMSSSSSSSSSSSSCCCCCCCCCCCCCCCCCCCE", "0101101101101101101101101101101101100", "0011011011011011011011011011011011010", "Wiegand37", 1),
    IntWiegand37a_1(37, "EMMMFFFFFFFFFFSSSSSSCCCCCCCCCCCCCCCCO", "0111111111111111110000000000000000000", "0000000000000000001111111111111111110", "Wiegand37a", 1),
    Wiegand48(48, "XXXXXXXXXXXXXXXXXXXXXXXXCCCCCCCCCCCCCCCCCCCCCCCX", null, null, "Wiegand48", 1);

    // Log TAG
    private static final String TAG = "HidFormat";

    // 偶校验字段标识符
    private static final char EVEN_FLAG = 'E';
    // 厂商字段标识符
    private static final char MANUFACTURER_FLAG = 'M';
    // 奇校验字段标识符
    private static final char ODD_FLAG = 'O';
    // 卡号字段标识符
    private static final char CARD_FLAG = 'C';
    // 工厂字段标识符
    private static final char FACTORY_FLAG = 'F';
    // 站点字段标识符
    private static final char SITE_FLAG = 'S';
    // 字符'0'的ASCII码，用于将'0'/'1'字符转换成数字
    private static final int ASCII_SHIFT = 0x30;
    /**
     * Hid卡位长
     */
    public final int cardBit;
    /*
     * 卡号位置描述
     */
    public final String cardFormat;
    /*
     * 卡中偶校的位置描述替换字符串1
     */
    public final String firstEven;
    /*
     * 卡中偶校的位置描述替换字符串2
     */
    public final String secondEven;
    /*
     * 卡中奇校的位置描述替换字符串
     */
    public final String firstOdd;
    /*
     * 卡中奇校的位置描述替换字符串2
     */
    public final String secondOdd;
    /**
     * 卡的格式名称
     */
    public final String formatName;
    // 格式用途类型
    public final int formatType;

    /**
     * The six-argument form leaves secondEven and secondOdd null, so each check has a single mask.
     */
    HidFormat(int cardBit, String format, String arrayCheckE, String arrayCheckO, String formatName,  int formatType) {
        this.cardBit = cardBit;
        this.cardFormat = format;
        this.firstEven = arrayCheckE;
        this.secondEven = null;
        this.firstOdd = arrayCheckO;
        this.secondOdd = null;
        this.formatName = formatName;
        this.formatType = formatType;
    }

    HidFormat(int cardBit, String format, String arrayCheckE1, String arrayCheckE2, String arrayCheckO1, String arrayCheckO2, String formatName, int formatType) {
        this.cardBit = cardBit;
        this.cardFormat = format;
        this.firstEven = arrayCheckE1;
        this.secondEven = arrayCheckE2;
        this.firstOdd = arrayCheckO1;
        this.secondOdd = arrayCheckO2;
        this.formatName = formatName;
        this.formatType = formatType;
    }

    /**
     * 偶校验
     *
     * @param code 卡号的二进制字符串，不足位数在前面补‘0’
     * @return true 校验通过；false 校验失败
     */
    public boolean evenCheck(String code) {
        // A null mask counts as a failure, so the check passes only if at least one mask is set
        // and matches.
        return evenCheckS(firstEven, code) || evenCheckS(secondEven, code);
    }

    private boolean evenCheckS(String evenSection, String code) {
        if (evenSection == null)
            return false;
        int sum = 0;
        for (int i = 0; i < cardBit; i++) {
            // For '0'/'1' characters, subtracting '0' and ANDing gives 1 only where both the code
            // and the mask hold '1'. The code is indexed from 0, so longer input is checked on its
            // first cardBit characters, while the getters extract fields from its last ones.
            int chk = ((code.charAt(i) - ASCII_SHIFT) & (evenSection.charAt(i) - ASCII_SHIFT));
            if (chk == 1) {
                sum++;
            }
        }
        int v = code.charAt(cardFormat.indexOf(EVEN_FLAG)) - ASCII_SHIFT;
        // Passes when the E bit equals the count mod 2, so the ones under the mask and the parity
        // bit add up to an even number: with five ones in bits 1 to 12 of IntWiegand26, bit 0 must
        // be 1.
        if ((sum % 2 == 0 && v == 0) || (sum % 2 == 1 && v == 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 奇校验
     *
     * @param code 卡号的二进制字符串，不足位数在前面补‘0’
     * @return true 校验通过；false 校验失败
     */
    public boolean oddCheck(String code) {
        return oddCheckS(firstOdd, code) || oddCheckS(secondOdd, code);
    }

    private boolean oddCheckS(String oddSection, String code) {
        if (oddSection == null)
            return false;
        int sum = 0;
        for (int i = 0; i < cardBit; i++) {
            int chk = ((code.charAt(i) - ASCII_SHIFT) & (oddSection.charAt(i) - ASCII_SHIFT));
            if (chk == 1) {
                sum++;
            }
        }
        int v = code.charAt(cardFormat.indexOf(ODD_FLAG)) - ASCII_SHIFT;
        // Passes when the O bit is the opposite of the count mod 2, so the total is odd: four ones
        // under the mask need the O bit to be 1.
        if ((sum % 2 == 0 && v == 1) || (sum % 2 == 1 && v == 0)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 获取hid卡中的卡号字段
     *
     * @param code   刷卡器上传的数据
     * @param result 用于存放获取到的数据
     * @param check  是否进行验证
     * @return 0 解析成功；-16211 该格式不含卡号字段；-16212 结果数组无效
     * @throws ParityCheckFailedException 奇偶校验失败时抛出
     */
    public int getHidCardCSN(String code, int[] result, boolean check) throws ParityCheckFailedException {
        // Checks run in this order: missing field, then the result array, then parity. With check
        // false, parity is skipped. When both checks fail, the odd failure is reported.
        if (cardFormat.indexOf(CARD_FLAG) == -1) {
            return -16211;
        }
        if (result == null || result.length < 1) {
            return -16212;
        }
        boolean oddV = true, evenV = true;
        if (check) {
            oddV = oddCheck(code);
            evenV = evenCheck(code);
        }
        if (oddV && evenV) {
            int start = cardFormat.indexOf(CARD_FLAG);
            int end = cardFormat.lastIndexOf(CARD_FLAG);
            // Longer input is cut to its last cardBit characters; shorter input throws
            // StringIndexOutOfBoundsException. The field spans the first to the last flag, e.g.
            // bits 1 to 24 in IntWiegand26. A 32-bit field keeps its bit pattern, so its highest
            // bit shows as the int sign.
            String factoryId = code.substring(code.length() - cardBit);
            factoryId = factoryId.substring(start, end + 1);
            int value = (int) Long.parseLong(factoryId, 2);
            result[0] = value;
            return 0;
        } else {
            if (!oddV) {
                throw new ParityCheckFailedException("Odd Check Failed!");
            } else {
                throw new ParityCheckFailedException("Even Check Failed!");
            }
        }
    }

    /**
     * 获取hid卡中的工厂固有的ID字段
     *
     * @param code   刷卡器上传的数据
     * @param result 用于存放获取到的数据
     * @param check  是否进行验证
     * @return 0 解析成功；-16211 该格式不含工厂ID字段；-16213 结果数组无效
     * @throws ParityCheckFailedException 奇偶校验失败时抛出
     */
    public int getHidCardFactoryId(String code, int[] result, boolean check) throws ParityCheckFailedException {
        // Integer.parseInt is used here, unlike the Long parse for the card number, so a 32-bit
        // field with its top bit set would throw NumberFormatException. In Wiegand36a_1 the field
        // is bits 1 to 18.
        if (cardFormat.indexOf(FACTORY_FLAG) == -1) {
            return -16211;
        }
        if (result == null || result.length < 1) {
            return -16213;
        }
        boolean oddV = true, evenV = true;
        if (check) {
            oddV = oddCheck(code);
            evenV = evenCheck(code);
        }
        if (oddV && evenV) {
            int start = cardFormat.indexOf(FACTORY_FLAG);
            int end = cardFormat.lastIndexOf(FACTORY_FLAG);
            String factoryId = code.substring(code.length() - cardBit);
            factoryId = factoryId.substring(start, end + 1);
            int value = Integer.parseInt(factoryId, 2);
            result[0] = value;
            return 0;
        } else {
            if (!oddV) {
                throw new ParityCheckFailedException("Odd Check Failed!");
            } else {
                throw new ParityCheckFailedException("Even Check Failed!");
            }
        }
    }
    /**
     * 获取HID卡的厂商ID
     *
     * @param code    刷卡器上传的数据
     * @param result  用于存放获取到的数据
     * @param check   是否需要校验
     * @return 0 解析成功；-16211 该格式不含厂商ID字段；-16214 结果数组无效
     * @throws ParityCheckFailedException 奇偶校验失败时抛出
     */
    public int getHidCardManufacturerId(String code, int[] result, boolean check) throws ParityCheckFailedException {
        // In IntWiegand37a_1 the manufacturer field is bits 1 to 3, giving 0 to 7.
        if (cardFormat.indexOf(MANUFACTURER_FLAG) == -1) {
            return -16211;
        }
        if (result == null || result.length < 1) {
            return -16214;
        }
        boolean oddV = true, evenV = true;
        if (check) {
            oddV = oddCheck(code);
            evenV = evenCheck(code);
        }
        if (oddV && evenV) {
            int start = cardFormat.indexOf(MANUFACTURER_FLAG);
            int end = cardFormat.lastIndexOf(MANUFACTURER_FLAG);
            String manuFacturerId = code.substring(code.length() - cardBit);
            manuFacturerId = manuFacturerId.substring(start, end + 1);
            int value = Integer.parseInt(manuFacturerId, 2);
            result[0] = value;
            return 0;
        } else {
            if (!oddV) {
                throw new ParityCheckFailedException("Odd Check Failed!");
            } else {
                throw new ParityCheckFailedException("Even Check Failed!");
            }
        }
    }

    /**
     * 获取Hid卡的站点码
     *
     * @param code   刷卡器上传的数据
     * @param result 用于存放获取到的数据
     * @param check  是否进行验证
     * @return 0 解析成功；-16211 该格式不含站点码字段；-16215 结果数组无效
     * @throws ParityCheckFailedException 奇偶校验失败时抛出
     */
    public int getHidCardSiteCode(String code, int[] result, boolean check) throws ParityCheckFailedException {
        // In IntWiegand26a the site code is bits 1 to 8, giving 0 to 255.
        if (cardFormat.indexOf(SITE_FLAG) == -1) {
            return -16211;
        }
        if (result == null || result.length < 1) {
            return -16215;
        }
        boolean oddV = true, evenV = true;
        if (check) {
            oddV = oddCheck(code);
            evenV = evenCheck(code);
        }
        if (oddV && evenV) {
            int start = cardFormat.indexOf(SITE_FLAG);
            int end = cardFormat.lastIndexOf(SITE_FLAG);
            String siteCode = code.substring(code.length() - cardBit);
            siteCode = siteCode.substring(start, end + 1);
            int value = Integer.parseInt(siteCode, 2);
            result[0] = value;
            return 0;
        } else {
            if (!oddV) {
                throw new ParityCheckFailedException("Odd Check Failed!");
            } else {
                throw new ParityCheckFailedException("Even Check Failed!");
            }
        }
    }

    /**
     * 该Hid卡格式是否解析卡号
     */
    public boolean isSupportCSN() {
        // Each isSupport method tests the same flag as its getter's -16211 check, so it tells in
        // advance whether that code would be returned.
        return cardFormat.indexOf(CARD_FLAG) != -1;
    }

    /**
     * 该Hid卡格式是否解析工厂固有ID
     */
    public boolean isSupportFactoryId() {
        return cardFormat.indexOf(FACTORY_FLAG) != -1;
    }

    /**
     * 该Hid卡格式是否解析厂商ID
     */
    public boolean isSupportManufacturerId() {
        return cardFormat.indexOf(MANUFACTURER_FLAG) != -1;
    }

    /**
     * 该Hid卡格式是否站点码
     */
    public boolean isSupportSiteCode() {
        return cardFormat.indexOf(SITE_FLAG) != -1;
    }
}
