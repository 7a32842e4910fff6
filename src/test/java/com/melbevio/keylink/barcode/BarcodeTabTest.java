package com.melbevio.keylink.barcode;

import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.barcode.ScanConfig;
import com.melbevio.keylink.services.xpid.XPIDBarcodeService;
import com.melbevio.keylink.services.xpid.XPIDHWBarcodeService;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.objects.BarcodeReader;
import com.melbevio.keylink.utils.objects.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> input = new ArrayList<>();

    @Test
    public void newlandScansOnTickedFunctionKey() throws Exception {
        try (PtyPair engine = new PtyPair()) {
            System.setProperty("cn.pda.serialport.port.0", engine.appSide);
            Global.g_BarcodeService = "";
            // On an SDK 24 device the tab's default is XPID with the Newland reader.
            MainActivity tab = openTab(24, null);
            assertEquals(BarcodeReader.XPIDNEWLAND.name(), ((Spinner) tab.findViewById(R.id.barcode_spinner)).getSelectedItem());
            tab.findViewById(R.id.F1Box).performClick();
            setAffixes(tab, "<", ">");
            tab.findViewById(R.id.barcodeSwitch).performClick();
            engine.send("\u0000\u00ff"); // power-on noise, read away when the port opens
            ServiceController<XPIDBarcodeService> service = start(XPIDBarcodeService.class);

            app.sendBroadcast(funKey(KeyEvent.KEYCODE_F2));
            idle();
            assertNull(nextStart(XPIDBarcodeService.class));
            app.sendBroadcast(funKey(KeyEvent.KEYCODE_F1));
            idle();
            service.get().onStartCommand(nextStart(XPIDBarcodeService.class), 0, 2);
            assertTrue(new SerialPort().scaner_trig_stat());
            engine.send("4006381333931\r\n");
            waitFor(5000, () -> !input.isEmpty(), () -> "input " + input);
            assertEquals("[<4006381333931>]", input.toString());
            assertEquals(input, scanData());

            tab.findViewById(R.id.barcodeSwitch).performClick();
            assertEquals(XPIDBarcodeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            assertFalse(new ScanConfig(app).isOpen());
            engine.send("5012345678900\r\n");
            Thread.sleep(500);
            idle();
            assertEquals(input, scanData());
            assertEquals(1, input.size());
        }
    }

    @Test
    public void honeywellHandsOnDecodedBarcode() throws Exception {
        MainActivity tab = openTab(Build.VERSION.SDK_INT, BarcodeReader.XPIDHONEYWELL);
        tab.findViewById(R.id.chk_barcode_multi).performClick();
        setAffixes(tab, "<", ">");
        tab.findViewById(R.id.barcodeSwitch).performClick();
        ServiceController<XPIDHWBarcodeService> service = start(XPIDHWBarcodeService.class);
        assertNotNull("multi scan runs the scan timer", ReflectionHelpers.getField(service.get(), "timer"));
        ScanManager.decoded(app, "HW-0042");
        waitFor(5000, () -> !input.isEmpty(), () -> "input " + input);
        assertEquals("[<HW-0042>]", input.toString());
        assertEquals(input, scanData());

        tab.findViewById(R.id.barcodeSwitch).performClick();
        assertEquals(XPIDHWBarcodeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        ScanManager.decoded(app, "HW-0043");
        idle();
        assertEquals(1, input.size());
    }

    @Test
    public void appStartReopensChosenScanner() throws Exception {
        openTab(Build.VERSION.SDK_INT, BarcodeReader.XPIDHONEYWELL).findViewById(R.id.barcodeSwitch).performClick();
        while (shadowOf(app).getNextStartedService() != null) ;
        Robolectric.buildActivity(MainActivity.class).setup();
        start(XPIDHWBarcodeService.class);
        ScanManager.decoded(app, "RESTART-7");
        waitFor(5000, () -> !input.isEmpty(), () -> "input " + input);
        assertEquals("[RESTART-7]", input.toString());
    }

    @Test
    public void newlandStripsOneTrailingLineEnd() throws Exception {
        try (PtyPair engine = new PtyPair()) {
            System.setProperty("cn.pda.serialport.port.0", engine.appSide);
            listen();
            engine.send("\u0000");
            Robolectric.buildService(XPIDBarcodeService.class, new Intent(app, XPIDBarcodeService.class).addFlags(1693))
                    .create().startCommand(0, 1);
            String[] sent = {"A1\r\n", "B2\n", "C3\r", "D4\n\n", "E5"};
            for (String code : sent) {
                int n = input.size();
                engine.send(code);
                waitFor(5000, () -> input.size() > n, () -> "input " + input);
            }
            assertEquals("[A1, B2, C3, D4\n, E5]", input.toString());
        }
    }

    @Test
    public void serviceStartedWithoutTheScannerFlagStopsCleanly() {
        // keyReceiver is registered only on the scanner-opening start, so it is not registered here.
        Robolectric.buildService(XPIDBarcodeService.class, new Intent(app, XPIDBarcodeService.class))
                .create().startCommand(0, 1).destroy();
    }

    @Test
    public void prefixAndPostfixAreReadForEachBarcode() throws Exception {
        listen();
        ServiceController<XPIDHWBarcodeService> service = Robolectric.buildService(XPIDHWBarcodeService.class).create().startCommand(0, 1);
        ScanManager.decoded(app, "111");
        waitFor(5000, () -> input.size() == 1, () -> "input " + input);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("barcode_prefix_data", "ID:").putString("barcode_postfix_data", "\t").apply();
        ScanManager.decoded(app, "222");
        waitFor(5000, () -> input.size() == 2, () -> "input " + input);
        assertEquals("[111, ID:222\t]", input.toString());
        assertEquals(input, scanData());
        service.destroy();
    }

    @After
    public void endScannerThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof XPIDBarcodeService.BarCodeThread) {
                t.interrupt();
                t.join(1000);
            }
        }
    }

    private MainActivity openTab(int sdk, BarcodeReader reader) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listen();
        int realSdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        activity.findViewById(R.id.navigation_barcode).performClick();
        idle();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
        if (reader != null) {
            ((Spinner) activity.findViewById(R.id.device_spinner2)).setSelection(Device.XPID.ordinal());
            ((Spinner) activity.findViewById(R.id.barcode_spinner)).setSelection(reader.ordinal());
            idle();
        }
        return activity;
    }

    private static void setAffixes(MainActivity tab, String prefix, String postfix) {
        ((EditText) tab.findViewById(R.id.etPrefix)).setText(prefix);
        ((EditText) tab.findViewById(R.id.etPostfix)).setText(postfix);
    }

    private void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                input.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.melbevio.keylink.action.barcode_input"));
    }

    private List<String> scanData() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.melbevio.keylink.action.keylink_scan_data".equals(i.getAction()))
                .map(i -> i.getStringExtra("output")).collect(Collectors.toList());
    }

    private static Intent funKey(int keyCode) {
        return new Intent("android.rfid.FUN_KEY").putExtra("keyCode", keyCode).putExtra("keydown", true);
    }

    private Intent nextStart(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(cls.getName())) ;
        return intent;
    }

    private <T extends Service> ServiceController<T> start(Class<T> cls) {
        idle();
        Intent intent = nextStart(cls);
        assertNotNull(cls.getSimpleName() + " started", intent);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }
}
