/*
 * Holds one UHF tag read as Wiegand, EPC and data strings plus when it was last reported;
 * CompareAndUpdateTimestamp debounces repeat reads of it.
 */
package com.melbevio.keylink.utils.objects;

public class UHFTag {
    private String Wiegand = "";
    private String EPC = "";
    private String Data = "";
    private long lastSeen = 0;
    private final long NEW_TAG_INTERVAL = 3000;

    public UHFTag(){
    }
    public UHFTag(String Wiegand){
        this.Wiegand = Wiegand;
    }
    public UHFTag(String Wiegand, String EPC, String Data, long lastSeen){
        this.Wiegand = Wiegand;
        this.EPC = EPC;
        this.Data = Data;
        this.lastSeen = lastSeen;
    }

    /**
     * lastSeen is ignored, so the same tag read at different times is equal; a null string field
     * makes this throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UHFTag UHFTag = (UHFTag) o;
        return Wiegand.equals(UHFTag.Wiegand) && EPC.equals(UHFTag.EPC) && Data.equals(UHFTag.Data);
    }
    /**
     * Example: stored 10000 and input 13500 differ by 3500 > 3000, so it returns true and stores
     * 13500; input 13000 gives exactly 3000, returns false and keeps 10000.
     */
    public boolean CompareAndUpdateTimestamp(long lastSeen){
        boolean newTag = (lastSeen - this.lastSeen > NEW_TAG_INTERVAL);
        if(newTag){
            this.lastSeen = lastSeen;
        }
        return newTag;
    }
    public String getData() {
        return Data;
    }

    public String getEPC() {
        return EPC;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getWiegand() {
        return Wiegand;
    }

    public void setData(String data) {
        Data = data;
    }

    public void setEPC(String EPC) {
        this.EPC = EPC;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setWiegand(String wiegand) {
        Wiegand = wiegand;
    }
}
