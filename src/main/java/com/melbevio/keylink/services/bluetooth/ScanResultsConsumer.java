/*
 * Receives BLE scan events: candidate devices with scan record and RSSI, plus start and stop.
 */
package com.melbevio.keylink.services.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface ScanResultsConsumer {
    public void candidateBleDevice(BluetoothDevice device, byte[] scanRecord, int rssi);
    public void scanningStarted();
    public void scanningStopped();
}
