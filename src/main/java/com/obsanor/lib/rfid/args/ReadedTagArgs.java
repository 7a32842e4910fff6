package com.obsanor.lib.rfid.args;

import com.obsanor.lib.rfid.type.ActionState;

/**
 * 조회된 태그 매개변수.
 * 
 */
public class ReadedTagArgs
{
    /**
     * 액션(읽기, 쓰기, 잠금)
     */
    private final ActionState action;

    /**
     * 태그 EPC
     */
    private final String tag;

    /**
     * RSSI
     */
    private final float rssi;

    /**
     * 위상값
     */
    private final float phase;

    /**
     * 조회된 태그 매개변수
     */
    public ReadedTagArgs(ActionState action, String tag, float rssi, float phase)
    {
        // All fields are final, so an instance does not change after construction.
        this.action = action;
        this.tag = tag;
        this.rssi = rssi;
        this.phase = phase;
    }

    /**
     * 액션(읽기, 쓰기, 잠금)정보를 반환합니다.
     *
     * @return 액션(읽기, 쓰기, 잠금)정보
     */
    public ActionState getAction() {
        return action;
    }

    /**
     * 태그의 위상값을 반환합니다.
     *
     * @return 태그의 위상값
     */
    public float getPhase()
    {
        return phase;
    }

    /**
     * 태그의 RSSI 값을 반환합니다.
     *
     * @return 태그의 RSSI 값
     */
    public float getRssi()
    {
        return rssi;
    }

    /**
     * 태그의 EPC 값을 반환합니다.
     *
     * @return 태그의 EPC 값
     */
    public String getTag()
    {
        // The EPC string as passed in. It is null if the caller passed null.
        return tag;
    }
}
