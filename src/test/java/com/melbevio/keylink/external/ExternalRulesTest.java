package com.melbevio.keylink.external;

import static com.melbevio.keylink.external.ExternalDevicesTest.accept;
import static com.melbevio.keylink.external.ExternalDevicesTest.characteristic;
import static com.melbevio.keylink.external.ExternalDevicesTest.device;
import static com.melbevio.keylink.external.ExternalDevicesTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbevio.keylink.services.bluetooth.ComperThermometerService;
import com.melbevio.keylink.services.rfblaster.RFBlasterService;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** External-device decoding: thermometer readings and tag reports by memory bank. */
@RunWith(RobolectricTestRunner.class)
public class ExternalRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Bytes 8-9 of a reading are hundredths of a degree Celsius; ℉ is converted, two decimals at most. */
    @Test
    public void temperatureDecode() {
        BluetoothGattCharacteristic reading = characteristic(ComperThermometerService.COMPER_CUSTOM_CHARACTERISTIC);
        BluetoothDevice device = device("Comper", ComperThermometerService.COMPER_CUSTOM_SERVICE, reading);
        prefs.edit().putString("comper_last_device_addr", device.getAddress()).apply();
        ServiceController<ComperThermometerService> service = Robolectric.buildService(ComperThermometerService.class,
                new Intent().putExtra("test_connect", true)).create().startCommand(0, 1);
        accept(device);
        String[][] cases = {{"℃", "0E42", "36.50"}, {"℃", "0F0A", "38.50"}, {"℉", "0E42", "97.7"}, {"℉", "0E74", "98.6"}};
        for (String[] c : cases) {
            prefs.edit().putString("comper_temp_units", c[0]).apply();
            deliver(device, reading, new byte[] {1, 2, 3, 4, 5, 6, 7, 8,
                    (byte) Integer.parseInt(c[1].substring(0, 2), 16), (byte) Integer.parseInt(c[1].substring(2), 16), 11});
            Intent data = last("com.melbevio.keylink.action.health_device_data");
            assertEquals(c[1], c[2] + c[0], data.getStringExtra("temperature") + data.getStringExtra("units"));
        }
        service.destroy();
    }

    /** A tag report's EPC keeps its PC word in the data and loses it in the EPC; the memory bank picks the data. */
    @Test
    public void tagReportByMemoryBank() {
        String epc = "3000E2801160600002084C5A1B2D";
        String[][] cases = {{"EPC", epc, "E2801160600002084C5A1B2D", ""},
                {"TID", "E2801160", "", "E2801160"},
                {"EPC+TID", "E2801160600002084C5A1B2DE2801160", "E2801160600002084C5A1B2D", "E2801160"}};
        for (String[] c : cases) {
            prefs.edit().putString("uhfmembank", c[0]).apply();
            ServiceController<RFBlasterService> service = Robolectric.buildService(RFBlasterService.class,
                    new Intent().putExtra(RFBlasterService.EXTRA_NEW_CONN, RFBlasterService.StartType.StartConnectNew))
                    .create().startCommand(0, 1);
            service.get().onAccessResult(null, ResultCode.NoError, ActionState.ReadMemory, epc, "E2801160", 0, 0);
            Intent scan = last("com.melbevio.keylink.action.keylink_scan_data");
            assertEquals(c[0], c[1], scan.getStringExtra("output"));
            assertEquals(c[0], c[2], scan.getStringExtra("epc"));
            assertEquals(c[0], c[3], scan.getStringExtra("tid"));
            assertEquals(c[0], c[1], last("com.melbevio.keylink.action.rf_blaster_tag_found").getStringExtra("data"));
            service.destroy();
        }
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }
}
