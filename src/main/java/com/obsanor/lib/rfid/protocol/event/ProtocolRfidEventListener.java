/*
 * Events from the reader protocol layer, passed without a reader argument. They cover action
 * changes, tags read, access results, finished commands, loaded tags, debug text, remote key
 * changes and barcodes. Here rssi and phase are int, where ATRfidEventListener takes float.
 */
package com.obsanor.lib.rfid.protocol.event;

import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;

public interface ProtocolRfidEventListener {
	void onActionChanged(ActionState action);

	void onReadedTag(ActionState action, String tag, int rssi, int phase);

	void onAccessResult(ResultCode code, ActionState action, String epc, String data, int rssi, int phase);

	void onCommandComplete(CommandType command);

	void onLoadTag(String tag);

	void onDebugMessage(String message);

	void onRemoteKeyChanged(RemoteKeyState state);

	void onDetectBarcode(BarcodeType codeType, String codeId, String barcode);
}
