/*
 * Cizi manufacturers; FactoryImpl builds a peripheral only for Opticon.
 */
package fr.norvodor.sdk.powermgmt.cizi.identifiers;

import fr.norvodor.sdk.powermgmt.PowerMgmt;

/**
 * Generic manufacturers
 */
public enum ManufacturersCizi implements PowerMgmt.Manufacturers {
    None,
    Opticon
}
