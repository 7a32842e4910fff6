/*
 * Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a reader's antenna settings. The
 * handheld has one antenna, number 1. Settings are kept as given and handed back as copies.
 */
package com.zebra.rfid.api3;

public class Antennas {
    private final RFIDReader reader;
    private AntennaRfConfig rfConfig = new AntennaRfConfig();
    private SingulationControl singulationControl = new SingulationControl();

    Antennas(RFIDReader reader) {
        this.reader = reader;
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        return new AntennaRfConfig(rfConfig);
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        if (config.transmitPowerIndex < 0 || config.transmitPowerIndex >= reader.ReaderCapabilities.getTransmitPowerLevelValues().length)
            throw new OperationFailureException("Parameter out of range", "Transmit power index " + config.transmitPowerIndex + " out of range");
        // Only keeps a copy here; the SDK sends these settings to the reader, where they set its
        // transmit power, RF mode and tari.
        rfConfig = new AntennaRfConfig(config);
    }

    public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        return new SingulationControl(singulationControl);
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        singulationControl = new SingulationControl(control);
    }

    private void checkAntenna(int antenna) throws InvalidUsageException {
        reader.checkConnected();
        if (antenna != 1)
            throw new InvalidUsageException("No antenna " + antenna);
    }

    public static class AntennaRfConfig {
        int transmitPowerIndex;
        int rfModeTableIndex;
        int tari;

        AntennaRfConfig() {
        }

        AntennaRfConfig(AntennaRfConfig other) {
            transmitPowerIndex = other.transmitPowerIndex;
            rfModeTableIndex = other.rfModeTableIndex;
            tari = other.tari;
        }

        public void setTransmitPowerIndex(int transmitPowerIndex) {
            this.transmitPowerIndex = transmitPowerIndex;
        }

        public void setrfModeTableIndex(int rfModeTableIndex) {
            this.rfModeTableIndex = rfModeTableIndex;
        }

        public void setTari(int tari) {
            this.tari = tari;
        }
    }

    public static class SingulationControl {
        SESSION session;
        public final Action Action = new Action();

        SingulationControl() {
        }

        SingulationControl(SingulationControl other) {
            session = other.session;
            Action.inventoryState = other.Action.inventoryState;
            Action.slFlag = other.Action.slFlag;
        }

        public void setSession(SESSION session) {
            this.session = session;
        }

        public static class Action {
            INVENTORY_STATE inventoryState;
            SL_FLAG slFlag;

            public void setInventoryState(INVENTORY_STATE inventoryState) {
                this.inventoryState = inventoryState;
            }

            public void setSLFlag(SL_FLAG slFlag) {
                this.slFlag = slFlag;
            }
        }
    }
}
