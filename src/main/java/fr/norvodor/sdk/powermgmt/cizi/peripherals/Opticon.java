/*
 * Switches an Opticon scanner's power lines on Cizi by sending Barcode intents, and reads its
 * power state back. Both methods cast the generic identifiers to Cizi enums and act only for model
 * Mdi3100 on ScannerPort. The peripheral type and manufacturer are used only when they are passed
 * along to invalidParams.
 */
package fr.norvodor.sdk.powermgmt.cizi.peripherals;

import fr.norvodor.sdk.hdk.cizi.Barcode;
import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.api.PowerMgmtBase;
import fr.norvodor.sdk.powermgmt.cizi.identifiers.InterfacesCizi;
import fr.norvodor.sdk.powermgmt.cizi.identifiers.ModelsCizi;

/**
 * Manage power for Opticon barcode reader
 */
public class Opticon extends PowerMgmtBase {
    @Override
    public void setPower(PowerMgmt.PeripheralTypes peripheralTypes,
                         PowerMgmt.Manufacturers manufacturers,
                         PowerMgmt.Models model,
                         PowerMgmt.Interfaces interfaces,
                         boolean state) {
        InterfacesCizi inter = (InterfacesCizi) interfaces;
        ModelsCizi mod = (ModelsCizi) model;

        // A model other than Mdi3100 goes to invalidParams; an Mdi3100 on any interface other than
        // ScannerPort does nothing.
        switch (mod) {
            case Mdi3100:
                switch (inter) {
                    case ScannerPort:
                        Barcode.sendIntentScanPower(getContext(), state);
                        Barcode.sendIntentScanBus(getContext(), state);
                        // Trigger and wakeup are raised only when powering on; powering off leaves
                        // them as they were and drops only power and bus.
                        if (state) {
                            Barcode.sendIntentScanTrigger(getContext(), true);
                            Barcode.sendIntentScanWakeup(getContext(), true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                invalidParams(peripheralTypes, manufacturers, model, interfaces, state);
                break;
        }
    }

    @Override
    public boolean getPower(PowerMgmt.PeripheralTypes peripheralTypes,
                            PowerMgmt.Manufacturers manufacturers,
                            PowerMgmt.Models model,
                            PowerMgmt.Interfaces interfaces) {
        boolean ret = false;

        InterfacesCizi inter = (InterfacesCizi) interfaces;
        ModelsCizi mod = (ModelsCizi) model;

        switch (mod) {
            case Mdi3100:
                switch (inter) {
                    case ScannerPort:
                        // Only the power line is read, and bus, trigger and wakeup do not count
                        // toward the result; any other interface leaves ret false.
                        ret = Barcode.getScanPower(getContext());
                        break;
                    default:
                        break;
                }
                break;
            default:
                invalidParams(peripheralTypes, manufacturers, model, interfaces);
                break;
        }

        return ret;
    }
}
