/*
 * Runs ATRfidReader end to end against an RfBlasterSled. connect points the singleton manager at
 * the sled's address through onActivityResult, lets the sled accept, and waits until the Listener
 * has recorded Connected. Each test then makes one call: an inventory, whose tag report must reach
 * the listener, or a memory write, whose request must show up in the sled's recorded requests. The
 * tests and the Listener share only the two volatile fields, which waitFor polls with a timeout.
 */
package com.obsanor.lib;

import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melbevio.keylink.testutil.RfBlasterSled;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.dialog.DeviceListActivity;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.MemoryBank;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Drives the SDK the way RFBlasterService does, against a sled played over Robolectric's GATT
 * shadows: every '~' request the SDK writes gets a "0000" reply, then a tag report line arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ATRfidManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String EPC = "3000E2801160600002084C5A1B2D";

    /**
     * Volatile so that values stored by the listener callbacks are seen by the waitFor polls,
     * whichever thread makes the callbacks; both start null and only the Listener sets them.
     */
    private volatile ConnectionState state;
    private volatile String tag;

    @Test
    public void tagReportReachesListener() throws Exception {
        RfBlasterSled sled = new RfBlasterSled(ADDRESS, "2.2.18");
        ATRfidReader reader = connect(sled);
        assertEquals(ConnectionState.Connected, state);

        assertEquals(ResultCode.NoError, reader.inventory());
        sled.send("~eT" + EPC, new byte[0], "");
        waitFor(10000, () -> tag != null, () -> "no tag");
        // The listener must hand on the EPC text exactly as it follows the ~eT prefix in the
        // report line.
        assertEquals(EPC, tag);
        reader.disconnectDevice();
    }

    @Test
    public void requestWithEscapeAtPacketEndReachesSled() throws Exception {
        RfBlasterSled sled = new RfBlasterSled(ADDRESS, "2.2.18");
        ATRfidReader reader = connect(sled);

        reader.writeMemory(MemoryBank.EPC, 0x10000, "ABCD");  // the escape of its LF is byte 20: the complement goes next
        // The expected request holds the write as text: bank 1, the address 0x10000 written in hex
        // as 10000, count 1 because ABCD is four hex digits (one 16-bit word), then the data.
        waitFor(5000, () -> sled.requests.contains("~aw1,10000,1,ABCD"), () -> "requests " + sled.requests);
        reader.disconnectDevice();
    }

    /**
     * Keeps only the connection state and the last tag read; every other callback is ignored.
     */
    private class Listener implements ATRfidEventListener {
        @Override
        public void onStateChanged(ATRfidReader reader, ConnectionState connectionState) {
            state = connectionState;
        }

        @Override
        public void onReadedTag(ATRfidReader reader, ActionState action, String readTag, float rssi, float phase) {
            tag = readTag;
        }

        @Override
        public void onActionChanged(ATRfidReader reader, ActionState action) {
        }

        @Override
        public void onAccessResult(ATRfidReader reader, ResultCode code, ActionState action, String epc,
                String data, float rssi, float phase) {
        }

        @Override
        public void onCommandComplete(ATRfidReader reader, CommandType command) {
        }

        @Override
        public void onLoadTag(ATRfidReader reader, String loadTag) {
        }

        @Override
        public void onDebugMessage(ATRfidReader reader, String message) {
        }

        @Override
        public void onDetactBarcode(ATRfidReader reader, BarcodeType type, String codeId, String data) {
        }

        @Override
        public void onRemoteKeyStateChanged(ATRfidReader reader, RemoteKeyState keyState) {
        }
    }

    private ATRfidReader connect(RfBlasterSled sled) throws Exception {
        ATRfidManager.setContext(RuntimeEnvironment.getApplication());
        ATRfidReader reader = ATRfidManager.getInstance();
        reader.setEventListener(new Listener());
        // Gives the manager the sled's address the way the device list activity's result would,
        // with RESULT_OK and the address in EXTRA_DEVICE_ADDRESS.
        ATRfidManager.onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        sled.accept();
        // Returns only once Connected is seen; the message supplier reports the last state seen.
        waitFor(10000, () -> state == ConnectionState.Connected, () -> "state " + state);
        return reader;
    }
}
