/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): the start and stop triggers of an operation. */
package com.zebra.rfid.api3;

public class TriggerInfo {
    public final StartTriggerInfo StartTrigger = new StartTriggerInfo();
    public final StopTriggerInfo StopTrigger = new StopTriggerInfo();

    public static class StartTriggerInfo {
        START_TRIGGER_TYPE triggerType;

        public void setTriggerType(START_TRIGGER_TYPE triggerType) {
            this.triggerType = triggerType;
        }
    }

    public static class StopTriggerInfo {
        STOP_TRIGGER_TYPE triggerType;

        public void setTriggerType(STOP_TRIGGER_TYPE triggerType) {
            this.triggerType = triggerType;
        }
    }
}
