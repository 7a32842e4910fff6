/*
 * Drives a GpioDescriptor's pins with inverted logic for every pin except Pin_3. For example,
 * powering on drives Pin_3 true and every other pin false. The pin list and delays go straight to
 * the superclass.
 */
package fr.norvodor.sdk.power.impl.cone.descriptors;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.utils.core.CpcResult;

import java.util.List;

public class HidDescriptor extends GpioDescriptor {

    public HidDescriptor(List<Pin> pins, long sleepAfterOn, long sleepAfterOff) {
        super(pins, sleepAfterOn, sleepAfterOff);
    }

    @Override
    CpcResult.RESULT powerPin(GpioPort gpio, Pin pin, boolean on) throws CpcResult.ResultException {
        // Pin 3 follows the requested state, all other pins are inverted
        if (pin != Pin.Pin_3) {
            return super.powerPin(gpio, pin, !on);
        } else {
            return super.powerPin(gpio, pin, on);
        }
    }
}
