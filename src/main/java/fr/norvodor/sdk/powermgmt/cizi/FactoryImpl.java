/*
 * Builds the power-management object for a Cizi peripheral from the holder's context, peripheral
 * type and manufacturer. Only BarcodeReader with Opticon yields an Opticon; every other pairing,
 * including None or null values, returns null.
 */
package fr.norvodor.sdk.powermgmt.cizi;

import fr.norvodor.sdk.powermgmt.api.FactoryBase;
import fr.norvodor.sdk.powermgmt.api.PowerMgmtBase;
import fr.norvodor.sdk.powermgmt.cizi.identifiers.ManufacturersCizi;
import fr.norvodor.sdk.powermgmt.cizi.identifiers.PeripheralTypesCizi;
import fr.norvodor.sdk.powermgmt.cizi.peripherals.Opticon;
import fr.norvodor.sdk.utils.util.Preconditions;

public class FactoryImpl extends FactoryBase {
    @Override
    protected PowerMgmtBase getPowerMgmtBase() {
        Preconditions.checkNotNull(getHolder().context);
        // These casts throw ClassCastException if the holder carries another platform's
        // identifiers.
        PeripheralTypesCizi pt = (PeripheralTypesCizi) getHolder().peripheralTypes;
        ManufacturersCizi man = (ManufacturersCizi) getHolder().manufacturers;

        if (pt != null && man != null) {
            switch (pt) {
                case BarcodeReader:
                    switch (man) {
                        case Opticon:
                            return new Opticon();
                    }
            }
        }

        return null;
    }
}
