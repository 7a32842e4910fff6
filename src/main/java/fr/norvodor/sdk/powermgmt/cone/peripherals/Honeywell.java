/*
 * Controls power of the Honeywell n6603_decoded scanner on the cone scanner port through Barcode
 * intents, and reads the state back from Barcode rather than from a GPIO pin. Unlike the
 * GPIO-based peripheral classes it extends PowerMgmtConeBase. Every other model, and every
 * interface other than ScannerPort, goes to invalidParams, after which getPower returns false.
 */
package fr.norvodor.sdk.powermgmt.cone.peripherals;

import fr.norvodor.sdk.hdk.cone.Barcode;
import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.cone.PowerMgmtConeBase;
import fr.norvodor.sdk.powermgmt.cone.identifiers.InterfacesCone;
import fr.norvodor.sdk.powermgmt.cone.identifiers.ModelsCone;

/**
 * Power management of Honeywell peripherals
 */
public class Honeywell extends PowerMgmtConeBase {

    @Override
    public void setPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                         PowerMgmt.Models model, PowerMgmt.Interfaces interfacez, boolean enable) {
        InterfacesCone iface = (InterfacesCone) interfacez;
        // A non-cone interface or model fails these casts with ClassCastException, and a null one
        // throws NullPointerException at the switch.
        ModelsCone mdl = (ModelsCone) model;

        switch (mdl) {
            case n6603_decoded:
                switch (iface) {
                    case ScannerPort:
                        // The trigger-off intent is sent before the power intent whether enable is
                        // true or false, so each power change follows a trigger reset.
                        Barcode.sendIntentScanTrigger(getContext(), false);
                        Barcode.sendIntentScanPower(getContext(), enable);
                        // Returning here, rather than breaking, leaves the method at once, so the
                        // return below is reached only after the inner default runs invalidParams.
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
            case n6603_decoded:
                switch (iface) {
                    case ScannerPort:
                        // The state comes from Barcode.getScanPower, not from an expansion-port
                        // pin.
                        return Barcode.getScanPower(getContext());
                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez);
                }
                // Reached only when the interface is not ScannerPort, so that request reads as
                // off.
                return false;
            default:
                invalidParams(peripheralType, manufacturer, model, interfacez);
        }
        return false;
    }
}
