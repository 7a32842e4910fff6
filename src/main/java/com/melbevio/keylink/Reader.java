/*
 * Lists the supported reader types, each with a fixed integer code that getValue returns and
 * integerToMode maps back to the constant.
 */
package com.melbevio.keylink;

public enum  Reader
{
    READER_NOTSET(-1),
    ICLASSSE(0),
    OMNIKEY(1),
    XPRESSPROX(2),
    UHF(3),
    CUSTOM(4),
    PRITANEX(5);

    private int value;
    Reader(int i) {
        this.value = i;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Any code outside 0 to 5, including -1, gives READER_NOTSET, so READER_NOTSET survives a
     * round trip through getValue.
     */
    public static Reader integerToMode( int Arg ) {

        switch(Arg)
        {
            case 0:
                return ICLASSSE;
            case 1:
                return OMNIKEY;
            case 2:
                return XPRESSPROX;
            case 3:
                return UHF;
            case 4:
                return CUSTOM;
            case 5:
                return PRITANEX;

        }
        return READER_NOTSET;
    }
}
