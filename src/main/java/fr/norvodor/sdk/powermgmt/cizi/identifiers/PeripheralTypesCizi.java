/*
 * Cizi peripheral types; FactoryImpl builds something only for BarcodeReader.
 */
package fr.norvodor.sdk.powermgmt.cizi.identifiers;

import fr.norvodor.sdk.powermgmt.PowerMgmt;

/**
 * PeripheralTypesCizi
 */
public enum PeripheralTypesCizi implements PowerMgmt.PeripheralTypes {
    None,
    BarcodeReader
}
