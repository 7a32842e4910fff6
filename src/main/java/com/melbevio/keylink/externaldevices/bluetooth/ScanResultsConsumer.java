package com.melbevio.keylink.externaldevices.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Interface to provide BLE scan results to interested parties.
 */
public interface ScanResultsConsumer {
    /**
     * scan_record holds the raw advertisement bytes, and rssi is given in dBm.
     */
    public void candidateBleDevice(BluetoothDevice device, byte[] scan_record, int rssi);

    /**
     * These are called from BleScanner.setScanning each time the flag is set, even when it does
     * not change.
     */
    public void scanningStarted();
    public void scanningStopped();
}
