/*
 * Lists the tag families a reader can report, each pairing a display name with its numeric type
 * code. Low-frequency codes run consecutively from 0x40 to 0x5A and high-frequency codes from 0x80
 * to 0x8B.
 */
package com.valdavan.constant;

/**
 * 低频标签支持类型
 * 高频标签支持类型
 */

public enum TagType {
    /**
     * 低频标签类型 00-5F
     */
    LFTAG_EM4102 ("EM4102",        0x40),//00 EM_UNIQUE 64
    /**
     * Each trailing comment gives the entry's index within its group and its code in decimal; for
     * example, 0x41 is index 01 and 65.
     */
    LFTAG_HITAG1S ("HITAG1S",      0x41),//01 65
    LFTAG_HITAG2 ("HITAG2",        0x42),//02 66
    LFTAG_EM4150 ("EM4150",        0x43),//03 67
    LFTAG_AT5555 ("AT5555",        0x44),//04 68
    LFTAG_ISOFDX ("ISOFDX",        0x45),//05 69
    LFTAG_EM4026 ("EM4026",        0x46),//06 70
    LFTAG_HITAGU ("HITAGU",        0x47),//07 71
    LFTAG_EM4305 ("EM4305",        0x48),//08 72
    LFTAG_HIDPROX ("HIDPROX",      0x49),//09 73
    LFTAG_TIRIS ("TIRIS",          0x4a),//10 74
    LFTAG_COTAG ("COTAG",          0x4b),//11 75
    LFTAG_IOPROX ("IOPROX",        0x4c),//12 76
    LFTAG_INDITAG ("INDITAG",      0x4d),//13 77
    LFTAG_HONEYTAG ("HONEYTAG",    0x4e),//14 78
    LFTAG_AWID ("AWID",            0x4f),//15 79
    LFTAG_GPROX ("GPROX",          0x50),//16 80
    LFTAG_PYRAMID ("PYRAMID",      0x51),//17 81
    LFTAG_KERI ("KERI",            0x52),//18 82
    LFTAG_DEISTER ("DEISTER",      0x53),//19 83
    LFTAG_CARDAX ("CARDAX",        0x54),//20 84
    LFTAG_NEDAP ("NEDAP",          0x55),//21 85
    LFTAG_PAC ("PAC",              0x56),//22 86
    LFTAG_IDTECK ("IDTECK",        0x57),//23 87
    LFTAG_ULTRAPROX ("ULTRAPROX",  0x58),//24 88
    LFTAG_ICT ("ICT",              0x59),//25 89
    LFTAG_ISONAS ("ISONAS",        0x5A),//26 90

    /**
     * 高频标签类型 60-DF
     */
    HFTAG_MIFARE ("MIFARE",         0x80),//00 128
    /**
     * High-frequency codes are 0x80 and above, so a code held in a Java byte reads as negative and
     * must be masked: byte 0x84 is -124, and -124 & 0xFF gives 132, HFTAG_HIDICLASS.
     */
    HFTAG_ISO14443B ("ISO14443B",   0x81),//01 129
    HFTAG_ISO15693 ("ISO15693",     0x82),//02 130
    HFTAG_LEGIC ("LEGIC",           0x83),//03 131
    HFTAG_HIDICLASS ("HIDICLASS",   0x84),//04 132
    HFTAG_FELICA ("FELICA",         0x85),//05 133
    HFTAG_SRX ("SRX",               0x86),//06 134
    HFTAG_NFCP2P ("NFCP2P",         0x87),//07 135
    HFTAG_BLE ("BLE",               0x88),//08 136
    HFTAG_TOPAZ ("TOPAZ",           0x89),//09 137
    HFTAG_CTS ("CTS",               0x8a),//10 138
    HFTAG_BLELC ("BLELC",           0x8b);//11 139

    /**
     * Separate from Enum.name(): this field holds the short label such as "EM4102", while name()
     * returns the constant identifier "LFTAG_EM4102".
     */
    public final String name;
    public final int typeNum;

    TagType(String name, int typeNum) {
        this.name = name;
        this.typeNum = typeNum;
    }
}
