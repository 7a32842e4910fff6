/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a status event (only trigger events occur). */
package com.zebra.rfid.api3;

public class RfidStatusEvents {
    public final StatusEventData StatusEventData;

    RfidStatusEvents(HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
        StatusEventData = new StatusEventData(handheldEvent);
    }

    public static class StatusEventData {
        public final HandheldTriggerEventData HandheldTriggerEventData;

        StatusEventData(HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
            HandheldTriggerEventData = new HandheldTriggerEventData(handheldEvent);
        }

        /**
         * Always the trigger type here; the SDK also sends inventory start, inventory stop and
         * disconnection events.
         */
        public STATUS_EVENT_TYPE getStatusEventType() {
            return STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT;
        }

        public static class HandheldTriggerEventData {
            private final HANDHELD_TRIGGER_EVENT_TYPE handheldEvent;

            HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
                this.handheldEvent = handheldEvent;
            }

            public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
                return handheldEvent;
            }
        }
    }
}
