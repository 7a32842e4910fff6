/*
 * Powers a Caen peripheral by driving three expansion-port GPIO lines, 2, 3 and 4, with the same
 * enable flag, and reports it powered only when all three pins read high. Both methods act only
 * for the ExpansionPort interface and pass anything else to invalidParams.
 */
package fr.norvodor.sdk.powermgmt.cone.peripherals;

import fr.norvodor.sdk.hdk.cone.ExpansionPort;
import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.api.PowerMgmtBase;
import fr.norvodor.sdk.powermgmt.cone.identifiers.InterfacesCone;

/**
 * Power management of Caen peripherals
 */
public final class Caen extends PowerMgmtBase {

    @Override
    public void setPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                         PowerMgmt.Models model, PowerMgmt.Interfaces interfacez, boolean enable) {
        InterfacesCone iface = (InterfacesCone) interfacez;

        switch (iface) {
            case ExpansionPort:
                // Lines are set in order 2, 3, 4; getPower checks the same three indices, so
                // adding or removing a line here needs the same change there.
                ExpansionPort.sendIntentGpio2(getContext(), enable);
                ExpansionPort.sendIntentGpio3(getContext(), enable);
                ExpansionPort.sendIntentGpio4(getContext(), enable);
                break;

            default:
                invalidParams(peripheralType, manufacturer, model, interfacez, enable);
        }
    }

    @Override
    public boolean getPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                            PowerMgmt.Models model, PowerMgmt.Interfaces interfacez) {

        InterfacesCone iface = (InterfacesCone) interfacez;

        switch (iface) {
            case ExpansionPort:
                // The && chain stops at the first low pin: with pin 2 low, pins 3 and 4 are not
                // read and false is returned.
                return ExpansionPort.getPinState(holder.context, 2) && ExpansionPort
                        .getPinState(holder.context, 3) && ExpansionPort.getPinState(holder
                        .context, 4);

            default:
                invalidParams(peripheralType, manufacturer, model, interfacez);
                // A rejected interface reads as off once invalidParams returns.
                return false;
        }
    }
}
