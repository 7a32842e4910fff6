/*
 * Controls power of the Opticon Mdi3100 scanner on the cone scanner port through Barcode intents
 * and reads the state back with Barcode.getScanPower. It extends PowerMgmtBase directly, not the
 * cone base used by the Honeywell class. Any other model, or any interface other than ScannerPort,
 * is passed to invalidParams, after which getPower returns false.
 */
package fr.norvodor.sdk.powermgmt.cone.peripherals;

import fr.norvodor.sdk.hdk.cone.Barcode;
import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.api.PowerMgmtBase;
import fr.norvodor.sdk.powermgmt.cone.identifiers.InterfacesCone;
import fr.norvodor.sdk.powermgmt.cone.identifiers.ModelsCone;

/**
 * Power management of Opticon peripherals
 */
public class Opticon extends PowerMgmtBase {

    @Override
    public void setPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                         PowerMgmt.Models model, PowerMgmt.Interfaces interfacez, boolean enable) {
        InterfacesCone iface = (InterfacesCone) interfacez;
        ModelsCone mdl = (ModelsCone) model;

        switch (mdl) {
            case Mdi3100:
                switch (iface) {
                    case ScannerPort:
                        // Wakeup and trigger are both sent false, in that order, before the power
                        // intent, whatever the enable flag; the Honeywell path resets only the
                        // trigger.
                        Barcode.sendIntentScanWakeup(getContext(), false);
                        Barcode.sendIntentScanTrigger(getContext(), false);
                        Barcode.sendIntentScanPower(getContext(), enable);
                        // Returning here skips the return below, so that line runs only after the
                        // inner default.
                        return;
                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez, enable);
                }
                return;
            default:
                invalidParams(peripheralType, manufacturer, model, interfacez, enable);
        }
    }

    @Override
    public boolean getPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                            PowerMgmt.Models model, PowerMgmt.Interfaces interfacez) {

        InterfacesCone iface = (InterfacesCone) interfacez;
        ModelsCone mdl = (ModelsCone) model;

        switch (mdl) {
            case Mdi3100:
                switch (iface) {
                    case ScannerPort:
                        // Reads the same Barcode.getScanPower state that the Honeywell class
                        // reports for its scanner.
                        return Barcode.getScanPower(getContext());
                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez);
                }
                return false;
            default:
                invalidParams(peripheralType, manufacturer, model, interfacez);
        }
        // Reached only when the model is not Mdi3100, after invalidParams returns.
        return false;
    }
}
