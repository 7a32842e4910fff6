/*
 * Cizi interface identifiers; Opticon acts only on ScannerPort.
 */
package fr.norvodor.sdk.powermgmt.cizi.identifiers;

import fr.norvodor.sdk.powermgmt.PowerMgmt;

/**
 * Generic interface
 */
public enum InterfacesCizi implements PowerMgmt.Interfaces {
    None,
    ScannerPort
}
