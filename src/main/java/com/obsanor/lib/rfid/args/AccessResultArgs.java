package com.obsanor.lib.rfid.args;

import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.ResultCode;

/**
 * 엑세스결과 매개변수.
 * 
 */
public class AccessResultArgs
{
    /**
     * 액션(읽기, 쓰기, 잠금)
     */
    private ActionState action;

    /**
     * 결과(성공, 부분성공, 실패)
     */
    private ResultCode code;

    /**
     * EPC
     */
    private String epc;

    /**
     * 데이터
     */
    private String data;

    /**
     * RSSI
     */
    private final float rssi;

    /**
     * 위상값
     */
    private final float phase;

    /**
     * 엑세스결과 매개변수
     */
    public AccessResultArgs(ResultCode code, ActionState action, String epc, String data, float rssi, float phase)
    {
        // Every field is set only here. No method in this class changes them afterwards, even the
        // ones not declared final.
        this.code = code;
        this.action = action;
        this.epc = epc;
        this.data = data;
        // RSSI and phase are kept as the floats received, with no conversion or rounding.
        this.rssi = rssi;
        this.phase = phase;
    }

    /**
     * 액션(읽기, 쓰기, 잠금)정보를 반환합니다.
     *
     * @return 액션(읽기, 쓰기, 잠금)정보
     */
    public ActionState getAction()
    {
        return action;
    }

    /**
     * 액션 처리결과(성공, 부분성공, 실패)정보를 반환합니다.
     *
     * @return 액션 처리결과(성공, 부분성공, 실패)정보
     */
    public ResultCode getCode()
    {
        return code;
    }

    /**
     * 태그의 데이터 값을 반환합니다.
     *
     * @return 태그 데이터
     */
    public String getData()
    {
        // Returned exactly as passed to the constructor, so it is null if the caller passed null.
        // The same holds for the EPC.
        return data;
    }

    /**
     * 태그의 EPC 값을 반환합니다.
     *
     * @return 태그 EPC
     */
    public String getEpc()
    {
        return epc;
    }

    /**
     * 태그의 위상값을 반환합니다.
     *
     * @return 태그 위상값
     */
    public float getPhase()
    {
        return phase;
    }

    /**
     * 태그의 RSSI 값을 반환합니다.
     *
     * @return 태그 RSSI
     */
    public float getRssi()
    {
        return rssi;
    }
}
