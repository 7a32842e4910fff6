/*
 * Callbacks from an RFID reader, each passing the ATRfidReader that raised it. They report
 * connection and action changes, tags read, tag access results, finished commands, loaded tags,
 * debug text, barcodes and remote key changes. Unlike ProtocolRfidEventListener, rssi and phase
 * arrive here as float.
 */
package com.obsanor.lib.rfid.event;

import com.obsanor.lib.ATRfidReader;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;

public interface ATRfidEventListener {
	void onStateChanged(ATRfidReader reader, ConnectionState state);

	void onActionChanged(ATRfidReader reader, ActionState action);

	void onReadedTag(ATRfidReader reader, ActionState action, String tag, float rssi, float phase);

	void onAccessResult(ATRfidReader reader, ResultCode code, ActionState action, String epc, String data, float rssi,
			float phase);

	void onCommandComplete(ATRfidReader reader, CommandType command);

	void onLoadTag(ATRfidReader reader, String tag);

	void onDebugMessage(ATRfidReader reader, String message);

	void onDetactBarcode(ATRfidReader reader, BarcodeType type, String codeId, String data);

	void onRemoteKeyStateChanged(ATRfidReader reader, RemoteKeyState state);
}
