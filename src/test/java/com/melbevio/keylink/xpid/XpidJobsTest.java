package com.melbevio.keylink.xpid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.objects.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.Supplier;

/** The XPID reader jobs, from the Device tab through the service to a reader on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class XpidJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PtyPair reader;
    private MainActivity activity;
    private ServiceController<? extends Service> service;

    @Before
    public void openLine() throws Exception {
        reader = new PtyPair();
        System.setProperty("cn.pda.serialport.port.13", reader.appSide);
        Global.g_bShutdownReceived = false;
    }

    @After
    public void closeLine() throws Exception {
        reader.close();
    }

    @Test
    public void xpressProxConnectsDecodesACardAndCloses() throws Exception {
        deviceTab(3);
        click(R.id.chkLength);
        click(R.id.chkReverse);
        ((Spinner) view(R.id.prefix_spinner)).setSelection(5); // "0x"
        answer("a", "alive\r\n");
        click(R.id.btn_open_close_rfid);
        run(XPIDXPressProxService.class);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_connected));
        assertEquals(activity.getString(R.string.xpressprox_connected), text(R.id.tv_main_box));

        reader.send("0x1A02A3B4C5\r\n");
        waitText(R.id.tv_last_tag, "0xC5B4A302");
        assertEquals("0xC5B4A302", text(R.id.tv_main_box));

        click(R.id.btn_open_close_rfid);
        stopped(XPIDXPressProxService.class);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_closed));
    }

    // --- the user's side: the tab, its controls and what it shows ---

    private void deviceTab(int readerPosition) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.navigation_device);
        ((Spinner) view(R.id.device_spinner)).setSelection(Device.XPID.getValue());
        idle();
        ((Spinner) view(R.id.rfid_spinner)).setSelection(readerPosition);
        idle();
    }

    private <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void waitText(int id, String expected) throws InterruptedException {
        waitFor(() -> expected.equals(text(id)));
        assertEquals(expected, text(id));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.get() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    // --- the host's side: Android starts and stops the services the app asks for ---

    @SuppressWarnings("unchecked")
    private <T extends Service> T run(Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertTrue(cls.getSimpleName() + " was not started", intent != null);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        ServiceController<T> controller = Robolectric.buildService(cls, intent);
        service = controller;
        return controller.create().startCommand(0, 1).get();
    }

    private void stopped(Class<? extends Service> cls) {
        Intent intent = shadowOf(app).getNextStoppedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        service.destroy();
        idle();
    }

    // --- the reader module on the other end of the line ---

    /** Answers each request (text the app writes) with its reply, in turn, on its own thread. */
    private void answer(String... requestReply) {
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < requestReply.length; i += 2) {
                    String got = "";
                    long end = System.currentTimeMillis() + 8000;
                    while (!got.contains(requestReply[i]) && System.currentTimeMillis() < end) {
                        got += reader.readText(100);
                    }
                    reader.send(requestReply[i + 1]);
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
