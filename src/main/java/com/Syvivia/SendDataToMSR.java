/*
 * Contract for sending string data, optionally waiting for a reply, with message codes for
 * outcomes.
 */
package com.Syvivia;

import android.os.Handler;

public interface SendDataToMSR {
    int COMMAND_SEND = 100;
    int COMMAND_RESPONSE = 101;
    int COMMAND_FAIL = 102;
    int COMMAND_SUCCESS = 103;

    void sendData(String data,boolean rsp,Handler  outHdr);

}
