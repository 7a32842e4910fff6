/*
 * Switches an Agrident peripheral on or off through two expansion-port GPIO lines and reports its
 * state from the matching pins. setPower and getPower both cast the generic interface to
 * InterfacesCone and act only for ExpansionPort. Any other interface goes to invalidParams.
 */
package fr.norvodor.sdk.powermgmt.cone.peripherals;

import fr.norvodor.sdk.hdk.cone.ExpansionPort;
import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.api.PowerMgmtBase;
import fr.norvodor.sdk.powermgmt.cone.identifiers.InterfacesCone;

/**
 * Power management of Agrident peripherals
 */
public final class Agrident extends PowerMgmtBase {

    @Override
    public void setPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                         PowerMgmt.Models model, PowerMgmt.Interfaces interfacez, boolean enable) {
        InterfacesCone iface = (InterfacesCone) interfacez;

        switch (iface) {
            case ExpansionPort:
                // GPIO 3 is driven before GPIO 1, and both get the same enable flag, so the two
                // lines always move together.
                ExpansionPort.sendIntentGpio3(getContext(), enable);
                ExpansionPort.sendIntentGpio1(getContext(), enable);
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
                // Reports on only when pins 1 and 3 both read high; if pin 1 is low, && stops
                // there and pin 3 is not read.
                return ExpansionPort.getPinState(holder.context, 1) && ExpansionPort
                        .getPinState(holder.context, 3);

            default:
                invalidParams(peripheralType, manufacturer, model, interfacez);
                return false;
        }
    }
}
