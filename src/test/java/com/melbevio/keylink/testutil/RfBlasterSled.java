/*
 * Plays an RF Blaster Bluetooth LE device on Robolectric's GATT shadows, so the app's RFID code
 * can connect, send requests and get replies. The constructor builds a service with two
 * characteristics. The write characteristic unescapes incoming bytes into frames and answers each
 * one. The notify characteristic is what send pushes packets through, via the app's GATT callback.
 * The connection interceptor stores the app's BluetoothGatt, and gatt(), accept and send all rely
 * on it, so they only work once the app has connected.
 */
package com.melbevio.keylink.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.device.DevBluetoothLe;
import com.obsanor.lib.device.type.ConnectionState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An RF Blaster played over Robolectric's GATT shadows: every request written to it gets its
 * "0000" answer; tag reports go out as notifications.
 */
public class RfBlasterSled {
    public final BluetoothDevice device;
    /**
     * Copy-on-write so the test can read it while requests are still being added.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            DevBluetoothLe.UUID_BLASTER_READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final String firmwareVersion;
    /**
     * Volatile because it is set when the app connects and read from the test thread.
     */
    private volatile BluetoothGatt gatt;

    public RfBlasterSled(String address, String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGattService service = new BluetoothGattService(DevBluetoothLe.UUID_BLASTER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // This descriptor lets the app enable notifications on the read characteristic.
        notify.addDescriptor(new BluetoothGattDescriptor(DevBluetoothLe.UUID_CHAR_CLIENT_CONFIG, 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(DevBluetoothLe.UUID_BLASTER_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // A field rather than a local, because a frame and even an escape pair can be split
            // across several setValue calls.
            private boolean escape;

            @Override
            public boolean setValue(byte[] value) {
                for (byte b : value) {
                    if (!escape && b == (byte) 0xC8) {
                        escape = true;
                        continue;
                    }
                    // After the 0xC8 marker the byte is stored inverted, so 0xC8 followed by ~0x0D
                    // stores 0x0D.
                    frame.write(escape ? ~b : b);
                    escape = false;
                    // The frame ends on the raw byte ~0x0A, which is how LF arrives once escaped,
                    // and the decoded CR LF is cut off the request text.
                    if (b == (byte) ~0x0A) {
                        String request = new String(frame.toByteArray(), 0, frame.size() - 2, StandardCharsets.US_ASCII);
                        frame.reset();
                        requests.add(request);
                        answer(request);
                    }
                }
                return super.setValue(value);
            }
        });
        shadowOf(device).setName("RF Blaster");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Runs when the app calls connectGatt, and is the only place gatt is set.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
        });
    }

    /** The open connection, or null once the app closed it. */
    public BluetoothGatt gatt() {
        return gatt == null || shadowOf(gatt).isClosed() ? null : gatt;
    }

    /** Waits for the app to open a connection and accepts it. */
    public void accept() throws InterruptedException {
        Host.waitFor(5000, () -> ATRfidManager.getInstance().getState() == ConnectionState.Connecting, () -> "no connection opened");
        // The app stays in Connecting until this callback reports success.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** '~' cmd sub ... gets '~' CMD sub "0000" and, for a read, the device's value. */
    private void answer(String request) {
        // Index 0 is the '~', so "~rv" gives command 'r' and sub 'v', and the reply "~Rv0000"
        // followed by firmwareVersion.
        char command = request.charAt(1);
        char sub = request.charAt(2);
        String value = "";
        if (command == 'r') {
            // Only read commands carry a value; any other command gets the bare "0000".
            value = sub == 'v' ? firmwareVersion : sub == 'a' ? "50,300" : sub == 'p' ? "300" : sub == 'b' || sub == 'c' ? "1" : "0";
        }
        send("~" + Character.toUpperCase(command) + sub + "0000" + value, new byte[0], "");
    }

    /** Sends a packet as the device does: escaped as the SDK's encoder does, a bare CR LF after it, in 20-byte notifications. */
    public void send(String head, byte[] binary, String tail) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The head is ASCII, so its char count equals its byte count.
        packet.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
        packet.write(binary, 0, binary.length);
        packet.write((tail + "\r\n").getBytes(StandardCharsets.US_ASCII), 0, tail.length() + 2);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (byte b : packet.toByteArray()) {
            // Each of these five byte values becomes 0xC8 plus its inverse, so none appears raw in
            // the packet, not even the packet's own CR LF.
            if (b == (byte) 0xC8 || b == 0x54 || b == 0x0D || b == 0x0A || b == 0) {
                line.write(0xC8);
                b = (byte) ~b;
            }
            line.write(b);
        }
        // The final CR LF is added after escaping, so it is the only raw CR LF and marks the end.
        byte[] bytes = Arrays.copyOf(line.toByteArray(), line.size() + 2);
        bytes[bytes.length - 2] = 0x0D;
        bytes[bytes.length - 1] = 0x0A;
        // Notifications carry at most 20 bytes: a 45-byte line goes out as 20, 20 and 5.
        for (int i = 0; i < bytes.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }
}
