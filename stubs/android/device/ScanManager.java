/*
 * Stand-in for the platform barcode engine (android.device.ScanManager). Open/close, decode and
 * output mode only record their state; parameters are kept. A run hands a barcode on with
 * decoded(Context, String): while the scanner is open it is broadcast the way the engine does,
 * action android.intent.ACTION_DECODE_DATA with the text in "barcode_string" and its bytes in
 * "data".
 */
package android.device;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {
    private static boolean open;
    private static boolean decoding;
    private static int outputMode;
    private static final Map<Integer, Integer> parameters = new HashMap<>();

    public void openScanner() {
        open = true;
    }

    public void closeScanner() {
        open = false;
    }

    public void switchOutputMode(int mode) {
        outputMode = mode;
    }

    public void startDecode() {
        decoding = true;
    }

    public void stopDecode() {
        decoding = false;
    }

    public void setParameterInts(int[] ids, int[] values) {
        for (int i = 0; i < ids.length; i++) {
            parameters.put(ids[i], values[i]);
        }
    }

    public static void decoded(Context context, String barcode) {
        if (!open) return;
        Intent intent = new Intent("android.intent.ACTION_DECODE_DATA");
        intent.putExtra("barcode_string", barcode);
        intent.putExtra("data", barcode.getBytes());
        context.sendBroadcast(intent);
    }
}
