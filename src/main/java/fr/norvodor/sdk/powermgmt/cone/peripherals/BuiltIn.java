package fr.norvodor.sdk.powermgmt.cone.peripherals;

import fr.norvodor.sdk.hdk.cone.ExpansionPort;
import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.api.PowerMgmtBase;
import fr.norvodor.sdk.powermgmt.cone.identifiers.InterfacesCone;
import fr.norvodor.sdk.powermgmt.cone.identifiers.ModelsCone;

/**
 * Power management of Built-In peripherals, essentially LEDs
 */
public final class BuiltIn extends PowerMgmtBase {

    @Override
    public void setPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                         PowerMgmt.Models model, PowerMgmt.Interfaces interfacez, boolean enable) {
        InterfacesCone iface = (InterfacesCone) interfacez;
        // A model or interface that is not a cone enum fails these casts with ClassCastException,
        // and a null one throws NullPointerException at the switch.
        ModelsCone mdl = (ModelsCone) model;

        // Each case holds an inner switch on the interface. The break inside it only leaves the
        // inner switch, and the break after the block leaves the outer one, so no model case falls
        // through into the next.
        switch (mdl) {
            case Led1: {
                switch (iface) {
                    case ExpansionPort:
                        ExpansionPort.sendIntentGpio1(getContext(), enable);
                        break;

                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez, enable);
                }
            }
            break;

            case Led2: {
                switch (iface) {
                    case ExpansionPort:
                        ExpansionPort.sendIntentGpio2(getContext(), enable);
                        break;

                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez, enable);
                }
            }
            break;

            case None: {
                switch (iface) {
                    case ExpansionPort:
                        ExpansionPort.sendIntentGpio3(getContext(), enable);
                        break;

                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez, enable);
                }
            }
            break;

            default:
                invalidParams(peripheralType, manufacturer, model, interfacez, enable);
        }
    }

    @Override
    public boolean getPower(PowerMgmt.PeripheralTypes peripheralType, PowerMgmt.Manufacturers manufacturer,
                            PowerMgmt.Models model, PowerMgmt.Interfaces interfacez) {

        InterfacesCone iface = (InterfacesCone) interfacez;
        ModelsCone mdl = (ModelsCone) model;

        // Each valid model and ExpansionPort pair returns its pin state at once, while every
        // rejected pair falls out of both switches to the final return.
        switch (mdl) {
            case Led1: {
                switch (iface) {
                    case ExpansionPort:
                        return ExpansionPort.getPinState(getContext(), 1);

                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez);
                }
            }
            break;

            case Led2: {
                switch (iface) {
                    case ExpansionPort:
                        return ExpansionPort.getPinState(getContext(), 2);

                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez);
                }
            }
            break;

            case None: {
                switch (iface) {
                    case ExpansionPort:
                        return ExpansionPort.getPinState(getContext(), 3);

                    default:
                        invalidParams(peripheralType, manufacturer, model, interfacez);
                }
            }
            break;

            default:
                invalidParams(peripheralType, manufacturer, model, interfacez);
        }
        // Reached only for a rejected pair, after invalidParams returns, so an invalid request
        // reads as powered off.
        return false;
    }
}
