package com.obsanor.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.DevBluetoothLe;
import com.obsanor.lib.device.dialog.DeviceListActivity;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Drives the SDK the way RFBlasterService does, against a sled played over Robolectric's GATT
 * shadows: every '~' request the SDK writes gets a "0000" reply, then a tag report line arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ATRfidManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String EPC = "3000E2801160600002084C5A1B2D";

    private BluetoothGatt gatt;
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            DevBluetoothLe.UUID_BLASTER_READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private volatile ConnectionState state;
    private volatile String tag;

    @Test
    public void tagReportReachesListener() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("RF Blaster");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(sledService());
        });

        ATRfidManager.setContext(RuntimeEnvironment.getApplication());
        ATRfidReader reader = ATRfidManager.getInstance();
        reader.setEventListener(new Listener());
        ATRfidManager.onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        await(() -> state == ConnectionState.Connected);
        assertEquals(ConnectionState.Connected, state);

        assertEquals(ResultCode.NoError, reader.inventory());
        notifySled("~eT" + EPC + "\r\n");
        await(() -> tag != null);
        assertEquals(EPC, tag);
        reader.disconnectDevice();
    }

    /** The sled's GATT service; what the SDK writes is answered from the write characteristic. */
    private BluetoothGattService sledService() {
        BluetoothGattService service = new BluetoothGattService(DevBluetoothLe.UUID_BLASTER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(DevBluetoothLe.UUID_CHAR_CLIENT_CONFIG, 0));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(DevBluetoothLe.UUID_BLASTER_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
            private boolean escape;

            @Override
            public boolean setValue(byte[] value) {
                for (byte b : value) {
                    if (!escape && b == (byte) 0xC8) {
                        escape = true;
                        continue;
                    }
                    frame.write(escape ? ~b : b);
                    escape = false;
                    if (b == (byte) ~0x0A) {
                        answer(frame.toByteArray());
                        frame.reset();
                    }
                }
                return super.setValue(value);
            }
        });
        return service;
    }

    /** '~' cmd sub ... CR LF gets '~' CMD sub "0000" value CR LF. */
    private void answer(byte[] request) {
        char command = (char) request[1];
        char sub = (char) request[2];
        String value = "";
        if (command == 'r') {
            value = sub == 'v' ? "2.2.18" : sub == 'a' ? "50,300" : "0";
        }
        notifySled("~" + Character.toUpperCase(command) + sub + "0000" + value + "\r\n");
    }

    /**
     * Sends a line as the sled does: C8, 54, CR, LF and 00 escaped as C8 and their complement, a
     * bare CR LF closing the frame, in 20-byte notifications.
     */
    private void notifySled(String line) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (byte b : line.getBytes(StandardCharsets.US_ASCII)) {
            if (b == (byte) 0xC8 || b == 0x54 || b == 0x0D || b == 0x0A || b == 0x00) {
                encoded.write(0xC8);
                b = (byte) ~b;
            }
            encoded.write(b);
        }
        encoded.write(0x0D);
        encoded.write(0x0A);
        byte[] bytes = encoded.toByteArray();
        for (int i = 0; i < bytes.length; i += 20) {
            notifyCharacteristic.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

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
}
