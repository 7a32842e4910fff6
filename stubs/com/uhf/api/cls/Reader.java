/* Stand-in for the handheld UHF module library's reader types (com.uhf.api.cls.Reader), used by UHFRManager. */
package com.uhf.api.cls;

public class Reader {
    public enum READER_ERR { MT_OK_ERR }

    public enum Region_Conf { RG_NA }

    /** One tag an inventory found: its EPC, the data read with it (the TID) and its RSSI. */
    public static class TAGINFO {
        public byte[] EpcId;
        public int Epclen;
        public byte[] EmbededData;
        public int EmbededDatalen;
        public int RSSI;
    }
}
