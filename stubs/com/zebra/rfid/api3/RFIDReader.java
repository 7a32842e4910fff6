/*
 * Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a connected UHF reader. Settings
 * are kept as given. A tag-reading inventory takes the tags standin.uhf.UhfTag.IN_FIELD holds
 * when it starts: each is queued for getReadTags and announced by a read event. The hook
 * pressTrigger presses or releases the handheld trigger, sending trigger status events.
 */
package com.zebra.rfid.api3;

import standin.uhf.UhfTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFIDReader {
    private static final List<RFIDReader> CONNECTED = new CopyOnWriteArrayList<>();

    public final Events Events = new Events();
    public final Config Config = new Config();
    public final Actions Actions = new Actions();
    public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();
    private final String hostName;
    private volatile boolean connected;
    private volatile boolean inventoryRunning;

    RFIDReader(String hostName) {
        this.hostName = hostName;
    }

    /** The hook: presses (true) or releases (false) the handheld trigger of the connected readers. */
    public static void pressTrigger(boolean pressed) {
        RfidStatusEvents event = new RfidStatusEvents(pressed
                ? HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED : HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
        for (RFIDReader reader : CONNECTED) {
            if (reader.Events.handheldEvent) {
                for (RfidEventsListener listener : reader.Events.listeners)
                    listener.eventStatusNotify(event);
            }
        }
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        if (connected)
            throw new InvalidUsageException("Already connected");
        connected = true;
        CONNECTED.add(this);
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        checkConnected();
        release();
    }

    void release() {
        inventoryRunning = false;
        connected = false;
        CONNECTED.remove(this);
    }

    void checkConnected() throws InvalidUsageException {
        if (!connected)
            throw new InvalidUsageException("Reader not connected");
    }

    public class Events {
        private final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();
        private volatile boolean handheldEvent;
        private volatile boolean tagReadEvent;

        public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            listeners.add(listener);
        }

        public void removeEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
            listeners.remove(listener);
        }

        public void setHandheldEvent(boolean enable) throws InvalidUsageException {
            checkConnected();
            handheldEvent = enable;
        }

        public void setTagReadEvent(boolean enable) throws InvalidUsageException {
            checkConnected();
            tagReadEvent = enable;
        }

        /** Read events never carry the tags here: they are collected with getReadTags. */
        public void setAttachTagDataWithReadEvent(boolean attach) throws InvalidUsageException {
            checkConnected();
        }
    }

    public class Config {
        public final Antennas Antennas = new Antennas(RFIDReader.this);
        ENUM_TRIGGER_MODE triggerMode;
        TriggerInfo.StartTriggerInfo startTrigger;
        TriggerInfo.StopTriggerInfo stopTrigger;

        public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean isDefault) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            triggerMode = mode;
        }

        public void setStartTrigger(TriggerInfo.StartTriggerInfo trigger) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            startTrigger = trigger;
        }

        public void setStopTrigger(TriggerInfo.StopTriggerInfo trigger) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            stopTrigger = trigger;
        }
    }

    /** Transmit power levels in tenths of a dBm, 0 to 30 dBm; an index picks one. */
    public class ReaderCapabilities {
        private final int[] transmitPowerLevelValues = new int[301];

        ReaderCapabilities() {
            for (int i = 0; i < transmitPowerLevelValues.length; i++)
                transmitPowerLevelValues[i] = i;
        }

        public int[] getTransmitPowerLevelValues() {
            return transmitPowerLevelValues.clone();
        }
    }

    public class Actions {
        public final Inventory Inventory = new Inventory();
        public final PreFilters PreFilters = new PreFilters();
        public final TagAccessActions TagAccess = new TagAccessActions();
        private final Queue<TagData> readTags = new ConcurrentLinkedQueue<>();

        /** Up to max of the tags read and not yet collected, or null when there are none. */
        public TagData[] getReadTags(int max) {
            List<TagData> tags = new ArrayList<>();
            TagData tag;
            while (tags.size() < max && (tag = readTags.poll()) != null)
                tags.add(tag);
            return tags.isEmpty() ? null : tags.toArray(new TagData[0]);
        }

        public class Inventory {
            public void stop() throws InvalidUsageException, OperationFailureException {
                checkConnected();
                // Only clears the flag, since readEvent has already finished by the time it
                // returns; the SDK's stop ends a running operation on the reader.
                inventoryRunning = false;
            }
        }

        /** No pre-filter can be added, so there is never one to delete. */
        public class PreFilters {
            public void deleteAll() throws InvalidUsageException, OperationFailureException {
                checkConnected();
            }
        }

        public class TagAccessActions {
            /** Inventories the field, reading the given words of each tag found. */
            public void readEvent(TagAccess.ReadAccessParams params, Object accessFilter, Object antennaInfo)
                    throws InvalidUsageException, OperationFailureException {
                checkConnected();
                if (inventoryRunning)
                    throw new OperationFailureException("Operation in progress", "An inventory is already running");
                inventoryRunning = true;
                // Runs once, synchronously, over the tags in the field at this moment, ignoring
                // accessFilter, antennaInfo and the stored start and stop triggers, and fires read
                // events on the caller's thread; the SDK starts the operation and reports tags
                // asynchronously until its stop trigger.
                for (UhfTag tag : UhfTag.IN_FIELD) {
                    byte[] epc = tag.epc();
                    byte[] data = tag.read(params.memoryBank.ordinal(), params.offset, params.count);
                    readTags.add(new TagData(UhfTag.bytesToHex(epc, 0, epc.length), ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ,
                            data != null ? ACCESS_OPERATION_STATUS.ACCESS_SUCCESS : ACCESS_OPERATION_STATUS.ACCESS_FAILURE,
                            data != null ? UhfTag.bytesToHex(data, 0, data.length) : ""));
                    if (Events.tagReadEvent) {
                        for (RfidEventsListener listener : Events.listeners)
                            listener.eventReadNotify(new RfidReadEvents());
                    }
                }
            }
        }
    }
}
